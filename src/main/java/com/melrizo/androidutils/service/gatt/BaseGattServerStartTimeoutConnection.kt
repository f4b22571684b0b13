package com.melrizo.androidutils.service.gatt

import android.bluetooth.BluetoothDevice
import app.ble.server.GattServerHandler

/**
 * Cancels the connection to [device] once the timeout fires, if it is still the connected device.
 */
internal class BaseGattServerStartTimeoutConnection(
    val server: GattServerHandler, private val device: BluetoothDevice
) : (Long) -> Unit {
    override fun invoke(tick: Long) {
        val gattServer = server.gattServer ?: return
        val connectedDevice = server.connectedDevice ?: return
        // Drop the link only if this device is still the connected one, so a later connection from
        // another device survives.
        if (device.address == connectedDevice.address) {
            gattServer.cancelConnection(device)
            server.reset()
        }
    }
}
