/*
 * Receives the platform's GATT server callbacks, logs an event for each one, and posts a task
 * built from the callback's arguments to MainThread.handler to do the real work. Reads and writes
 * go to ReadRequestTask and WriteRequestTask, connection changes go to StateChangeTask, descriptor
 * writes go to DescriptorTask, and service registration goes back to the holder. When
 * MainThread.handler is null the task is never posted, so the event is neither handled nor
 * answered.
 */
package app.ble.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;

import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import ble.GattServers;

import app.logging.EventLogger;

import state.StateChangeTask;

import tasks.DescriptorTask;

import threading.MainThread;

/**
 * GATT server callback that logs each event and posts its handling to the
 * shared app handler.
 */
public final class ServerCallback extends BluetoothGattServerCallback {

    //~--- fields -------------------------------------------------------------

    public final GattServers holder;

    //~--- constructors -------------------------------------------------------

    public ServerCallback(GattServers holder) {
        // The same holder is passed to every task, so each task reaches the same server and
        // service handlers.
        this.holder = holder;
    }

    //~--- methods ------------------------------------------------------------

    @Override
    public final void onCharacteristicReadRequest(BluetoothDevice device, int requestId,
            int offset, BluetoothGattCharacteristic characteristic) {
        // The peer address is logged only as an HMAC computed over it with the label mac, never in
        // plain form.
        EventLogger.logWithTwoPairs(Tag.PERIPH, EventCode.BR_TX,
                                    Level.DEBUG,
                                    "ev", "char_read",
                                    "peer", EventLogger.computeHmac("mac", device.getAddress()));
        ReadRequestTask task = new ReadRequestTask(holder, device, requestId, offset, characteristic);
        Handler handler = MainThread.handler;

        if (handler != null) {
            // The read is answered later by the posted task, not inside this callback.
            handler.post(task);
        }
    }

    @Override
    public final void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
            BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded,
            int offset, byte[] value) {
        EventLogger.logWithTwoPairs(Tag.PERIPH, EventCode.BR_TX,
                                    Level.DEBUG,
                                    "ev", "char_write",
                                    "peer", EventLogger.computeHmac("mac", device.getAddress()));
        // The raw value array, the prepared-write flags and the offset are passed through to the
        // task unchanged.
        WriteRequestTask task = new WriteRequestTask(holder, device, requestId, characteristic,
                                    preparedWrite, responseNeeded, offset, value);
        Handler handler = MainThread.handler;

        if (handler != null) {
            handler.post(task);
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        // Both status and newState are logged as numbers, but only newState is passed to the
        // posted task.
        super.onConnectionStateChange(device, status, newState);
        EventLogger.logPairsWithTwoLongs(Tag.PERIPH, EventCode.BR_TX, "ev", "conn_state",
                                         "peer", EventLogger.computeHmac("mac",
                                             device.getAddress()), "st", status, "to", newState);
        StateChangeTask task = new StateChangeTask(newState, 1, holder, device);
        Handler handler = MainThread.handler;

        if (handler != null) {
            handler.post(task);
        }
    }

    @Override
    public final void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
            BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded,
            int offset, byte[] value) {
        EventLogger.logWithTwoPairs(Tag.PERIPH, EventCode.BR_TX,
                                    Level.DEBUG,
                                    "ev", "desc_write",
                                    "peer", EventLogger.computeHmac("mac", device.getAddress()));
        // Descriptor writes pass no value or offset to the task; only the device, the request id,
        // the descriptor and the constant are forwarded.
        DescriptorTask task = new DescriptorTask(holder, device, requestId, descriptor, 1);
        Handler handler = MainThread.handler;

        if (handler != null) {
            handler.post(task);
        }
    }

    @Override
    public final void onServiceAdded(int status, BluetoothGattService service) {
        String serviceUuid = null;

        // Guards against a null service or UUID, so the log call receives null instead of
        // throwing.
        if ((service != null) && (service.getUuid() != null)) {
            serviceUuid = service.getUuid().toString();
        }

        EventLogger.logPairsWithLong(Tag.PERIPH, EventCode.BR_TX, "ev", "service_added", "svc", serviceUuid, "st", status);
        // The lambda captures the service reference, which may be null, and hands it to the holder
        // when the posted task runs.
        Runnable task = () -> holder.onServiceAdded(service);
        Handler handler = MainThread.handler;

        if (handler != null) {
            handler.post(task);
        }
    }
}
