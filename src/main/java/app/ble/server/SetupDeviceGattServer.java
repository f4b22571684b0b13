package app.ble.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;

import com.melrizo.androidutils.data.entity.DeviceInfo;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import communication.PlayerCommunication;
import app.connectivity.BluetoothController;
import app.core.AesDecryptor;
import app.device.SerialReader;
import kotlin.jvm.internal.Intrinsics;
import app.logging.EventLogger;
import app.mdm.MainRepository;
import scheduling.SchedulerProvider;
import kotlin.collections.ArraysKt;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Provisioning server with an extra read-only characteristic that returns device status as JSON,
 * e.g. {"networkConnected":true,"paired":false,"pairingCode":"…"}.
 */
public final class SetupDeviceGattServer extends WifiProvisionGatt {

    public final String serverName = "SetupDeviceGattServer";
    public final UUID serviceUuid = UUID.fromString("00358344-a135-11ee-8c90-0242ac120002");
    public final UUID readCharUuid = UUID.fromString("a4c01f4d-503a-43a3-a01c-43e0b8ba2d40");

    public byte[] cachedPayload;

    public final PlayerCommunication communication;

    public SetupDeviceGattServer(Context context, SchedulerProvider schedulerProvider, MainRepository mainRepository, AesDecryptor aesUtil, PlayerCommunication melrizoCommunication) {
        super(context, schedulerProvider, mainRepository, aesUtil);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(schedulerProvider, "schedulerProvider");
        Intrinsics.checkNotNullParameter(mainRepository, "mainRepository");
        Intrinsics.checkNotNullParameter(aesUtil, "aesUtil");
        Intrinsics.checkNotNullParameter(melrizoCommunication, "acmeCommunication");
        this.communication = melrizoCommunication;
    }

    @Override
    public final UUID getServiceUuid() {
        UUID uuid = this.serviceUuid;
        Intrinsics.checkNotNullExpressionValue(uuid, "serviceUuid");
        return uuid;
    }

    @Override
    public final String getServiceName() {
        return this.serverName;
    }

    @Override
    public final void configureService(BluetoothGattService service) {
        super.configureService(service);
        // super runs first so the inherited characteristics stay in the service.
        service.addCharacteristic(new BluetoothGattCharacteristic(this.readCharUuid, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
    }

    @Override
    public final void onRead(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(characteristic, "characteristic");
        super.onRead(device, requestId, offset, characteristic);
        if (characteristic.getUuid() == this.readCharUuid) {
            // A read at offset 0 starts a new transfer, so the status payload is rebuilt.
            if (offset == 0) {
                this.cachedPayload = null;
            }
            // Reads at later offsets reuse the cached bytes. Every chunk of one transfer therefore
            // comes from the same snapshot, even if the status changes in between.
            byte[] payload = this.cachedPayload;
            if (payload == null) {
                String infoStr = null;
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("networkConnected", SerialReader.isNetworkConnected(this.context));
                    DeviceInfo deviceInfo = this.repository.getDeviceInfo();
                    // pairingCode and paired are included only when a pairing code exists. paired
                    // is true when an account id is set.
                    if ((deviceInfo != null ? deviceInfo.getPairingCode() : null) != null) {
                        obj.put("pairingCode", deviceInfo.getPairingCode());
                        obj.put("paired", deviceInfo.getAccountId() != null);
                    }
                    infoStr = obj.toString();
                } catch (Exception e) {
                }
                // If building the JSON threw, infoStr stays null. Null is then cached and the read
                // is answered with GATT_FAILURE.
                byte[] bytes = null;
                if (infoStr != null) {
                    bytes = infoStr.getBytes(Charsets.UTF_8);
                    Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                }
                this.cachedPayload = bytes;
                payload = bytes;
            }
            if (payload != null) {
                // Each response echoes the requested offset, and its bytes are taken from the
                // cached payload; a read at its end gets an empty value, which ends the transfer.
                if (offset <= payload.length) {
                    BluetoothGattServer bluetoothGattServer = this.gattServer;
                    if (bluetoothGattServer != null) {
                        bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, ArraysKt.sliceArray(payload, RangesKt.until(offset, payload.length)));
                    }
                }
            } else {
                BluetoothGattServer bluetoothGattServer2 = this.gattServer;
                if (bluetoothGattServer2 != null) {
                    bluetoothGattServer2.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
                }
            }
        }
    }

    @Override
    public final void startAuthTimer(BluetoothDevice device) {
        Intrinsics.checkNotNullParameter(device, "device");
        super.startAuthTimer(device);
        // A new connection starts with no cached payload. start, stop and reset clear it as well,
        // so a snapshot never outlives a session.
        this.cachedPayload = null;
    }

    @Override
    public final void reset() {
        super.reset();
        this.cachedPayload = null;
    }

    @Override
    public final void start(BluetoothGattServer gattServer, BluetoothController callback) {
        Intrinsics.checkNotNullParameter(gattServer, "gattServer");
        Intrinsics.checkNotNullParameter(callback, "callback");
        super.start(gattServer, callback);
        this.cachedPayload = null;
    }

    @Override
    public final void stop() {
        super.stop();
        this.cachedPayload = null;
    }

    /**
     * Same broadcast as the Wi-Fi server, but under the setup action.
     */
    @Override
    public final void setRunning(boolean running) {
        PlayerCommunication communication = this.communication;
        EventLogger.log(Tag.PERIPH, EventCode.BR_TX, Level.DEBUG, "ev", "tx", "what", "setupDevice");
        Intent intent = new Intent("com.melrizo.action.SETUP_DEVICE_ADMIN");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setPackage("com.melrizo.playe2");
        intent.putExtra("adminConnected", running);
        communication.context.sendBroadcast(intent, "com.melrizo.communication");
    }
}
