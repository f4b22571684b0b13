/*
 * Turns the outcome of a Wi-Fi scan into a GATT read reply, working as a Kotlin callback whose
 * kind field picks the branch. With kind 0 the argument is a list of ScanResult, which is reduced
 * to a JSON object of unique, non-empty SSIDs kept within 512 bytes. That object is stored on the
 * owner and sent from the requested offset. Any other kind treats the argument as a Throwable,
 * logs it and answers with GATT_FAILURE.
 */
package app.ble.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.net.wifi.ScanResult;
import android.text.TextUtils;

import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import kotlin.Unit;

import kotlin.collections.ArraysKt;

import kotlin.jvm.functions.Function1;

import kotlin.ranges.RangesKt;

import kotlin.text.Charsets;

import app.logging.EventLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class WifiScanResponder implements Function1 {
    public final int kind;

    public final WifiProvisionGatt owner;

    public final BluetoothDevice device;

    public final int requestId;

    public final int offset;

    public WifiScanResponder(
            WifiProvisionGatt owner,
            BluetoothDevice device,
            int requestId,
            int offset,
            int kind) {
        this.kind = kind;
        this.owner = owner;
        this.device = device;
        this.requestId = requestId;
        this.offset = offset;

    }

    @Override
    public final Object invoke(Object result) {
        switch (kind) {
            case 0:
        List list = (List) result;

        WifiProvisionGatt handler = owner;
        JSONObject json = new JSONObject();
        try {
            // addedSsid holds the SSIDs already taken, so an SSID reported by several access
            // points appears once.
            List addedSsid = new ArrayList();
            JSONArray data = new JSONArray();
            JSONArray ssidList = new JSONArray();
            for (ScanResult item : (List<ScanResult>) list) {
                if (!TextUtils.isEmpty(item.SSID) && !addedSsid.contains(item.SSID)) {
                    addedSsid.add(item.SSID);
                    JSONObject ssid = new JSONObject();
                    ssid.accumulate("ssid", item.SSID);

                    // A trial object with the candidate added has the same shape as the final
                    // reply, so its size predicts the final size. For example, if the tenth SSID
                    // pushes the trial to 530 bytes, the loop stops and the reply keeps nine.
                    JSONObject response = new JSONObject();
                    ssidList.put(ssid);
                    response.accumulate("data", ssidList);
                    String responseStr = response.toString();
                    byte[] responseBytes = responseStr.getBytes(Charsets.UTF_8);
                    // Stop before the list grows past 512 bytes
                    if (responseBytes.length > 512) break;
                    data.put(ssid);
                }
            }
            json.accumulate("data", data);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        String jsonStr = json.toString();
        byte[] jsonBytes = jsonStr.getBytes(Charsets.UTF_8);
        // The whole encoded reply is kept on the owner, not just the slice sent here.
        handler.btArray = jsonBytes;
        // An offset past the end sends no response at all; an offset equal to the length sends an
        // empty slice.
        if (offset <= jsonBytes.length) {
            BluetoothGattServer gattServer = handler.gattServer;
            if (gattServer != null) {
                byte[] slice = ArraysKt.sliceArray(jsonBytes, RangesKt.until(offset, jsonBytes.length));
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, slice);
            }
        }
                return Unit.INSTANCE;
            default:
        Throwable error = (Throwable) result;

        // Only the exception's simple class name is logged, not its message.
        EventLogger.logWithTwoPairs(Tag.PERIPH, EventCode.BR_TX,
                                    Level.ERROR,
                                    "ev", "wifi_list_failed",
                                    "cause", error.getClass().getSimpleName());
        BluetoothGattServer gattServer2 = owner.gattServer;
        if (gattServer2 != null) {
          gattServer2.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null);
        }
                return Unit.INSTANCE;
        }
    }

}
