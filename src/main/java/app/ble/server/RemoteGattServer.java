package app.ble.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.melrizo.androidutils.service.gatt.RemoteGattServerKeycodeError;
import com.melrizo.androidutils.service.gatt.RemoteGattServerKeycodeSuccess;
import app.connectivity.BluetoothController;
import app.core.AesDecryptor;
import app.core.InputInjector;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.internal.observers.ConsumerSingleObserver;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import app.mdm.MainRepository;
import scheduling.AndroidSchedulerProvider;
import scheduling.SchedulerProvider;
import threading.MainThread;

/**
 * Server with one write-only command characteristic. Each write carries a decimal command number
 * as text, e.g. the bytes of "176".
 */
public final class RemoteGattServer extends GattServerHandler {
    public final String serverName = "RemoteGattServer";
    public final UUID serviceUuid = UUID.fromString("9da889ae-181a-11ee-be56-0242ac120002");
    public final UUID commandCharUuid = UUID.fromString("0d7ab006-1bc5-11ee-be56-0242ac120002");

    public final InputInjector inputInjector;

    public CompositeDisposable disposables;

    public RemoteGattServer(Context context, SchedulerProvider schedulerProvider, MainRepository mainRepository, AesDecryptor aesUtil) {
        super(context, schedulerProvider, mainRepository, aesUtil);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(schedulerProvider, "schedulerProvider");
        Intrinsics.checkNotNullParameter(mainRepository, "mainRepository");
        Intrinsics.checkNotNullParameter(aesUtil, "aesUtil");
        this.inputInjector = new InputInjector(context);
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

    /**
     * Only the command characteristic is added.
     */
    @Override
    public final void configureService(BluetoothGattService service) {
        service.addCharacteristic(new BluetoothGattCharacteristic(this.commandCharUuid, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    }

    @Override
    public final void onRead(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(characteristic, "characteristic");
    }

    @Override
    public final void onWrite(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, byte[] value) {
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(characteristic, "characteristic");
        Intrinsics.checkNotNullParameter(value, "value");
        if (characteristic.getUuid() == this.commandCharUuid) {
            // The write is acknowledged with success before parsing. The client gets a reply even
            // if the text is not a number or the command later fails.
            BluetoothGattServer gattServer = this.gattServer;
            if (gattServer != null) {
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
            }
            try {
                Charset UTF_8 = StandardCharsets.UTF_8;
                Intrinsics.checkNotNullExpressionValue(UTF_8, "UTF_8");
                // Empty or non-numeric text throws NumberFormatException. It is caught below and
                // only printed.
                int commandId = Integer.parseInt(new String(value, UTF_8));
                // Command 176 opens the system settings screen instead of being forwarded.
                if (commandId == 176) {
                    Intent intent = new Intent("android.settings.SETTINGS");
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity
                    // context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.context.startActivity(intent);
                    return;
                }
                sendCommand(commandId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Writes to any other characteristic are answered with GATT_FAILURE.
            BluetoothGattServer gattServer2 = this.gattServer;
            if (gattServer2 != null) {
                gattServer2.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
            }
        }
    }

    @Override
    public final void startAuthTimer(BluetoothDevice device) {
        Intrinsics.checkNotNullParameter(device, "device");
        super.startAuthTimer(device);
        // Each connection gets a new slot that collects command subscriptions, so reset can cancel
        // them together.
        this.disposables = new CompositeDisposable();
        Handler handler = MainThread.handler;
        if (handler != null) {
            handler.post(() -> Toast.makeText(this.context, "Acme Admin App Connected", Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Does its own teardown instead of calling super.reset. It drops the device, disposes the auth
     * observer and restarts the adapter if a restart is pending. Then it cancels pending commands
     * and posts the disconnect notice.
     */
    @Override
    public final void reset() {
        this.connectedDevice = null;
        ConsumerSingleObserver observer = this.authObserver;
        if (observer != null) {
            observer.dispose();
        }
        this.authObserver = null;
        BluetoothController bluetoothController = this.callback;
        if (bluetoothController != null && bluetoothController.restartPending) {
            bluetoothController.restartAdapter();
        }
        CompositeDisposable disposableSlot = this.disposables;
        if (disposableSlot != null) {
            disposableSlot.dispose();
        }
        this.disposables = null;
        Handler handler = MainThread.handler;
        if (handler != null) {
            handler.post(() -> Toast.makeText(this.context, "Acme Admin App Disconnected", Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Runs the command asynchronously; the outcome arrives only through the callbacks.
     */
    public final void sendCommand(int commandId) {
        Callable<Unit> task = () -> {
            inputInjector.sendKey(commandId);
            return Unit.INSTANCE;
        };
        Single<Unit> source = Single.fromCallable(task);
        // The cast throws ClassCastException unless the provider is an AndroidSchedulerProvider,
        // and getClass() throws on a null provider.
        AndroidSchedulerProvider androidSchedulerProvider = (AndroidSchedulerProvider) this.schedulerProvider;
        androidSchedulerProvider.getClass();
        Scheduler computation = androidSchedulerProvider.backgroundScheduler();
        Intrinsics.checkNotNullExpressionValue(computation, "computation(...)");
        Single<Unit> single = source.subscribeOn(computation);
        TimeUnit unit = TimeUnit.SECONDS;
        // Gives up on the command after 10 seconds.
        Single<Unit> timeout = single.timeout(10L, unit, computation);
        // Success and failure are only logged.
        ConsumerSingleObserver<Unit> observer = new ConsumerSingleObserver<>(new RemoteGattServerKeycodeSuccess(this, commandId)::invoke, new RemoteGattServerKeycodeError(this, commandId)::invoke);
        timeout.subscribe(observer);
        // Between connections the slot is null. The command still runs but is not tracked for
        // cancellation.
        CompositeDisposable disposableSlot = this.disposables;
        if (disposableSlot != null) {
            disposableSlot.add(observer);
        }
    }
}
