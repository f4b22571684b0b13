/*
 * Runs on the main-thread handler to send one characteristic read to the three service handlers
 * kept by the GattServers holder. Each handler's handleRead is called in turn and returns whether
 * it took the request. When none does, the task answers with GATT_FAILURE itself, so the central
 * still gets a reply.
 */
package app.ble.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;

import ble.GattServers;

/**
 * Dispatches a read request to the matching GATT service handler, or responds
 * with a generic error if no handler accepts the request.
 */
public final class ReadRequestTask implements Runnable {

    //~--- fields -------------------------------------------------------------

    public final GattServers holder;
    public final BluetoothDevice device;
    public final int requestId;
    public final int offset;
    public final BluetoothGattCharacteristic characteristic;

    //~--- constructors -------------------------------------------------------

    public ReadRequestTask(GattServers holder, BluetoothDevice device,
                           int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        this.holder = holder;
        this.device = device;
        this.requestId = requestId;
        this.offset = offset;
        this.characteristic = characteristic;
    }

    //~--- methods ------------------------------------------------------------

    @Override
    public final void run() {
        // With no server bound, nobody can answer, so the request is dropped and no handler is
        // called.
        if (holder.gattServer != null) {
            ConnectWifiServer     wifiServer     = holder.connectWifiServer;
            RemoteGattServer      remoteServer   = holder.remoteGattServer;
            SetupDeviceGattServer setupServer    = holder.setupDeviceServer;
            // All three calls run every time because their results are stored before they are
            // combined. A later handler still sees the request after an earlier one has taken it.
            boolean               wifiHandled    = wifiServer.handleRead(device, requestId, offset, characteristic);
            boolean               remoteHandled  = remoteServer.handleRead(device, requestId, offset, characteristic);
            boolean               setupHandled   = setupServer.handleRead(device, requestId, offset, characteristic);

            if (!(wifiHandled || remoteHandled || setupHandled)) {
                // The failure reply uses offset 0 and no value, whatever offset the central asked
                // for.
                BluetoothGattServer server = holder.gattServer;

                if (server != null) {
                    server.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
                }
            }
        }
    }
}
