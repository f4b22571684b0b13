package state;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import ble.GattServers;

/** A connection-state change of a client: on disconnect each service drops that client. */
public final class StateChangeTask implements Runnable {
    public final int newState;
    public final GattServers holder;
    public final BluetoothDevice device;

    /** kind is not used; the one caller passes 1. */
    public StateChangeTask(int newState, int kind, GattServers holder, BluetoothDevice device) {
        this.newState = newState;
        this.holder = holder;
        this.device = device;
    }

    @Override
    public final void run() {
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            holder.remoteGattServer.onDisconnect(device);
            holder.connectWifiServer.onDisconnect(device);
            holder.setupDeviceServer.onDisconnect(device);
        }
    }
}
