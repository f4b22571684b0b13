/*
 * Wi-Fi helpers built on WifiManager and WifiConfiguration: they read scan results, add and join a
 * network, and forget networks by name.
 */
package util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/** Wi-Fi helpers of the BLE provisioning servers. */
public final class ViewUtil {
    private ViewUtil() {
    }

    /** Starts a new scan and returns the results the last one found. */
    public static List<ScanResult> getWifiList(WifiManager wifiManager, Context context) {
        // startScan only requests a scan, so results from this scan show up in later
        // getScanResults calls.
        wifiManager.startScan();
        return wifiManager.getScanResults();
    }

    /** Adds the network and switches to it. A null password means an open network. */
    public static int connectToWifi(Context context, String ssid, String password, String security, boolean hidden) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects quoted text for the SSID, WEP key and PSK; for example, Office
        // becomes "Office".
        config.SSID = "\"" + ssid + "\"";
        config.hiddenSSID = hidden;
        if (password == null) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if ("WEP".equalsIgnoreCase(security)) {
            // WEP uses no key management and shared-key authentication, and the key in slot 0 is
            // also the transmit key.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
        } else {
            // Any security value other than WEP, including null, falls to WPA-PSK when there is a
            // password.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.preSharedKey = "\"" + password + "\"";
        }
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        int networkId = wifiManager.addNetwork(config);
        // Disconnecting first and enabling with disableOthers set to true moves the device to this
        // network instead of leaving it on the current one.
        wifiManager.disconnect();
        wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
        return networkId;
    }

    /** Forgets the configured networks named ssid (quoted or not). */
    public static void removeNetwork(Context context, WifiManager wifiManager, String ssid) {
        if (ssid == null) {
            return;
        }
        // Quotes are stripped on both sides, so "Office" and Office match the same saved entry;
        // every matching entry is removed.
        String name = ssid.replace("\"", "");
        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            if (config.SSID != null && name.equals(config.SSID.replace("\"", ""))) {
                wifiManager.removeNetwork(config.networkId);
            }
        }
    }
}
