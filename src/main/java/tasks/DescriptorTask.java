package tasks;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;

import ble.GattServers;

/**
 * Dispatches a descriptor write (a client turning notifications on) to the matching service, or
 * answers GATT_FAILURE when none takes it.
 */
public final class DescriptorTask implements Runnable {
    public final GattServers holder;
    public final BluetoothDevice device;
    public final int requestId;
    public final BluetoothGattDescriptor descriptor;

    /** kind is not used; the one caller passes 1. */
    public DescriptorTask(GattServers holder, BluetoothDevice device, int requestId,
                          BluetoothGattDescriptor descriptor, int kind) {
        this.holder = holder;
        this.device = device;
        this.requestId = requestId;
        this.descriptor = descriptor;
    }

    @Override
    public final void run() {
        BluetoothGattServer server = holder.gattServer;
        if (server != null
                && !holder.connectWifiServer.handleDescriptorWrite(device, requestId, descriptor)
                && !holder.remoteGattServer.handleDescriptorWrite(device, requestId, descriptor)
                && !holder.setupDeviceServer.handleDescriptorWrite(device, requestId, descriptor)) {
            server.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
        }
    }
}
