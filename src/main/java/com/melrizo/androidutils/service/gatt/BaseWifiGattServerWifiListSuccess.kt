/*
 * Answers a characteristic read with the wifi scan results as JSON shaped like
 * {"data":[{"ssid":...}]}, keeping each non-empty SSID once, in list order. The encoded bytes are
 * stored on the server, then the part from the read offset onward goes out as a GATT_SUCCESS
 * response.
 */
package com.melrizo.androidutils.service.gatt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.net.wifi.ScanResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class BaseWifiGattServerWifiListSuccess(
    val server: BaseWifiGattServer,
    val device: BluetoothDevice,
    private val requestId: Int,
    private val offset: Int
) : (List<ScanResult>) -> Unit {
    override fun invoke(scanResults: List<ScanResult>) {
        val wifiListJsonObject = JSONObject()
        try {
            val ssidArray = ArrayList<String>()
            val wifiListArray = JSONArray()
            val wifiArray = JSONArray()
            for (scanResult: ScanResult in scanResults) {
                // Null and empty SSIDs are skipped, and ssidArray drops repeats, so two access
                // points with the same name give one entry.
                if (scanResult.SSID?.isEmpty() != false || ssidArray.contains(scanResult.SSID)) {
                    continue
                }
                ssidArray.add(scanResult.SSID)
                val wifiJsonObject = JSONObject().apply {
                    accumulate("ssid", scanResult.SSID)
                }
                val dataJsonObject = JSONObject().apply {
                    // wifiArray holds every entry kept so far plus this one, so the check below
                    // measures the whole list as it would be sent.
                    wifiArray.put(wifiJsonObject)
                    accumulate("data", wifiArray)
                }
                // Example: if adding a fifth SSID pushes the text past 512 bytes, the loop stops
                // and four entries are kept.
                val jsonDataString = dataJsonObject.toString()
                if (jsonDataString.toByteArray().size > 512) {
                    /**
                     * drop all the results that will come if this overflows
                     */
                    break
                }
                wifiListArray.put(wifiJsonObject)
            }
            wifiListJsonObject.accumulate("data", wifiListArray)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val jsonString: String = wifiListJsonObject.toString()
        val bytes: ByteArray = jsonString.toByteArray()
        server.wifiListBytes = bytes
        // Sends the tail from offset onward: 300 bytes at offset 200 sends bytes 200 to 299. At the
        // end an empty tail goes out; past it, no response.
        if (offset <= bytes.size) {
            val gattServer = server.gattsever ?: return
            val startIndex = offset
            val endIndex = bytes.size
            val splitBytes: ByteArray = bytes.copyOfRange(startIndex, endIndex)
            gattServer.sendResponse(
                device, requestId, BluetoothGatt.GATT_SUCCESS, offset, splitBytes
            )
        }
    }
}
