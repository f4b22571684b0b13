/*
 * Runs on the main-thread handler to send one characteristic write to the three service handlers
 * kept by the GattServers holder. Each handleWrite receives every argument of the original
 * callback and reports whether it took the write. If none does, the task answers with
 * GATT_FAILURE.
 */
package app.ble.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;

import ble.GattServers;

/**
 * Dispatches a write request to the matching GATT service handler, or
 * responds with a generic error if no handler accepts the request.
 */
public final class WriteRequestTask implements Runnable {

    //~--- fields -------------------------------------------------------------

    public final GattServers holder;
    /**
     * These fields hold the callback's arguments unchanged until the task runs on the handler.
     */
    public final BluetoothDevice device;
    public final int requestId;
    public final BluetoothGattCharacteristic characteristic;
    public final boolean preparedWrite;
    public final boolean responseNeeded;
    public final int offset;
    public final byte[] value;

    //~--- constructors -------------------------------------------------------

    public WriteRequestTask(GattServers holder, BluetoothDevice device,
                            int requestId, BluetoothGattCharacteristic characteristic,
                            boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        this.holder = holder;
        this.device = device;
        this.requestId = requestId;
        this.characteristic = characteristic;
        this.preparedWrite = preparedWrite;
        this.responseNeeded = responseNeeded;
        this.offset = offset;
        this.value = value;
    }

    //~--- methods ------------------------------------------------------------

    @Override
    public final void run() {
        // Without a bound server the write is dropped and no handler sees it.
        if (holder.gattServer != null) {
            ConnectWifiServer     wifiServer     = holder.connectWifiServer;
            RemoteGattServer      remoteServer   = holder.remoteGattServer;
            SetupDeviceGattServer setupServer    = holder.setupDeviceServer;
            // The same value array goes to all three handlers in turn. Each call runs even after
            // an earlier one returned true, because the results are stored before the check.
            boolean               wifiHandled    = wifiServer.handleWrite(device, requestId, characteristic, preparedWrite,
                                                         responseNeeded, offset, value);
            boolean               remoteHandled  = remoteServer.handleWrite(device, requestId, characteristic, preparedWrite,
                                                         responseNeeded, offset, value);
            boolean               setupHandled   = setupServer.handleWrite(device, requestId, characteristic, preparedWrite,
                                                         responseNeeded, offset, value);

            if (!(wifiHandled || remoteHandled || setupHandled)) {
                // The failure reply is sent whether or not the central set responseNeeded, with
                // offset 0 and no value.
                BluetoothGattServer server = holder.gattServer;

                if (server != null) {
                    server.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
                }
            }
        }
    }
}
