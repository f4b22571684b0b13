/*
 * Handles a failed wifi-list lookup for one characteristic read: logs the error, then answers that
 * read's requestId and offset with GATT_FAILURE and no value.
 */
package com.melrizo.androidutils.service.gatt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import logging.Logger

internal class BaseWifiGattServerWifiListError(
    val server: BaseWifiGattServer,
    val device: BluetoothDevice,
    private val requestId: Int,
    private val offset: Int
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Logger.log(
            server.logTag(), "onCharacteristicReadAuthenticated wifiList error: $error"
        )
        // When gattsever is null, only the log entry is left.
        val gattServer = server.gattsever ?: return
        gattServer.sendResponse(
            device, requestId, BluetoothGatt.GATT_FAILURE, offset, null
        )
    }
}
