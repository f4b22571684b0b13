package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import io.reactivex.SingleEmitter;

/** Hands the Wi-Fi scan results to the scan Single when SCAN_RESULTS arrives, once. */
public final class ScanReceiver extends BroadcastReceiver {
    public final SingleEmitter emitter;
    public final WifiManager wifiManager;

    public ScanReceiver(SingleEmitter emitter, WifiManager wifiManager) {
        this.emitter = emitter;
        this.wifiManager = wifiManager;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onReceive(Context context, Intent intent) {
        context.getApplicationContext().unregisterReceiver(this);
        emitter.onSuccess(wifiManager.getScanResults());
    }
}
