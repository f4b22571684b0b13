package app.ble.server;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import communication.PlayerCommunication;
import app.core.AesDecryptor;
import kotlin.jvm.internal.Intrinsics;
import app.logging.EventLogger;
import app.mdm.MainRepository;
import scheduling.SchedulerProvider;
import threading.MainThread;

import java.util.UUID;

/**
 * Provisioning server that also announces admin connect and disconnect on the main thread and
 * broadcasts the running state.
 */
public final class ConnectWifiServer extends WifiProvisionGatt {

    public final String serverName = "ConnectWifiGattServer";
    public final UUID serviceUuid = UUID.fromString("94bae352-280c-4b2b-9a69-1c779375185f");

    public final PlayerCommunication communication;

    public ConnectWifiServer(Context context, SchedulerProvider schedulerProvider, MainRepository mainRepository, AesDecryptor aesUtil, PlayerCommunication melrizoCommunication) {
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
    public final void startAuthTimer(BluetoothDevice device) {
        Intrinsics.checkNotNullParameter(device, "device");
        super.startAuthTimer(device);
        // The notice is posted only when the main-thread handler exists; otherwise it is dropped
        // without error.
        Handler handler = MainThread.handler;
        if (handler != null) {
            handler.post(() -> Toast.makeText(this.context, "Acme Admin App Connected", Toast.LENGTH_LONG).show());
        }
    }

    @Override
    public final void reset() {
        // The parent teardown runs first, so the disconnect notice follows it.
        super.reset();
        Handler handler = MainThread.handler;
        if (handler != null) {
            handler.post(() -> Toast.makeText(this.context, "Acme Admin App Disconnected", Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Broadcasts the running flag as "adminConnected". FLAG_INCLUDE_STOPPED_PACKAGES
     * lets it reach the target app even while that app is stopped. setPackage and the permission
     * argument limit delivery to that one package, and only if it holds the permission.
     */
    @Override
    public final void setRunning(boolean running) {
        PlayerCommunication communication = this.communication;
        EventLogger.log(Tag.PERIPH, EventCode.BR_TX, Level.DEBUG, "ev", "tx", "what", "connectWifi");
        Intent intent = new Intent("com.melrizo.action.CONNECT_WIFI_ADMIN");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setPackage("com.melrizo.playe2");
        intent.putExtra("adminConnected", running);
        communication.context.sendBroadcast(intent, "com.melrizo.communication");
    }
}
