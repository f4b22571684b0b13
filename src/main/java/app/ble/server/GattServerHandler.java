package app.ble.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.text.TextUtils;

import com.melrizo.androidutils.data.entity.DeviceInfo;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Tag;

import app.connectivity.BluetoothController;

import app.core.AesDecryptor;

import com.melrizo.androidutils.service.gatt.BaseGattServerStartTimeoutConnection;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.observers.ConsumerSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

import app.logging.EventLogger;

import app.mdm.MainRepository;

import org.json.JSONException;
import org.json.JSONObject;

import scheduling.SchedulerProvider;

//~--- classes ----------------------------------------------------------------

/**
 * Shared base for the GATT services this device exposes. Each subclass
 * implements a different service UUID and handles reads/writes for it.
 * Provides the BLE-level authentication flow (decrypt an account id and
 * verify it matches the device's account, with a 30-minute timer per
 * connected device) that gates access to the service.
 */
public abstract class GattServerHandler {

    //~--- fields -------------------------------------------------------------

    public final Context context;
    public final SchedulerProvider schedulerProvider;
    public final MainRepository repository;
    public final AesDecryptor aesUtil;
    public final UUID authCharUuid = UUID.fromString("d921a1a6-098e-11ec-9a03-0242ac130003");
    public final UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public BluetoothController callback;
    public BluetoothGattServer gattServer;
    public BluetoothDevice connectedDevice;
    public boolean authenticated;
    public ConsumerSingleObserver authObserver;
    public String pendingData = "";

    //~--- constructors -------------------------------------------------------

    public GattServerHandler(Context context,
                             SchedulerProvider schedulerProvider,
                             MainRepository mainRepository,
                             AesDecryptor aesUtil) {
        this.context = context;
        this.schedulerProvider = schedulerProvider;
        this.repository = mainRepository;
        this.aesUtil = aesUtil;
    }

    //~--- methods ------------------------------------------------------------

    public final BluetoothGattService createService() {
        BluetoothGattService service = new BluetoothGattService(getServiceUuid(),
                                     BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(authCharUuid,
                                                         BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        configureService(service);
        return service;
    }

    public final boolean isConnectedDevice(BluetoothDevice device) {
        boolean flag;

        match: {
            if (connectedDevice != null) {
                BluetoothDevice bluetoothDevice = connectedDevice;

                String address = bluetoothDevice.getAddress();

                if (Intrinsics.areEqual(address, device.getAddress())) {
                    flag = true;

                    break match;
                }
            }

            flag = false;
        }

        return flag;
    }

    /**
     * Called after successful authentication; subclasses can react to this.
     */
    public void onAuthenticated() {
        EventLogger.logTwoPairs(Tag.PERIPH, EventCode.BR_TX, "srv", getServiceName(),
                                "ev", "authenticated");
    }

    /**
     * Invoked when a central device reads this service's characteristic.
     * Gates the read on authentication state.
     *
     * @param device device
     * @param requestId requestId
     * @param offset offset
     * @param characteristic characteristic
     *
     * @return    boolean true if this handler was addressed, false otherwise
     */
    public final boolean handleRead(BluetoothDevice device, int requestId, int offset,
                                    BluetoothGattCharacteristic characteristic) {
        BluetoothGattService service = characteristic.getService();

        if ((service.getUuid() == getServiceUuid()) && isConnectedDevice(device)) {
            EventLogger.logThreePairsPlain(Tag.PERIPH, EventCode.BR_TX, "srv", getServiceName(),
                                           "ev", "read", "auth",
                                           String.valueOf(authenticated));

            if (authenticated) {
                onRead(device, requestId, offset, characteristic);
            } else if (gattServer != null) {
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset,
                                        null);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles a write to this service. Writes to the authentication
     * characteristic are collected until they form a JSON object whose
     * account id is then checked.
     *
     * @param device device
     * @param requestId requestId
     * @param characteristic characteristic
     * @param preparedWrite preparedWrite
     * @param responseNeeded responseNeeded
     * @param offset offset
     * @param value value
     *
     * @return    boolean true if this handler was addressed, false otherwise
     */
    public final boolean handleWrite(BluetoothDevice device, int requestId,
                                     BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded,
                                     int offset, byte[] value) {
        BluetoothGattService  service = characteristic.getService();
        if (service.getUuid() != getServiceUuid()) {
            return false;
        }

        EventLogger.logThreePairsPlain(Tag.PERIPH, EventCode.BR_TX, "srv", getServiceName(), "ev", "write",
                "auth", String.valueOf(authenticated));

        if (connectedDevice == null) {
            startAuthTimer(device);
        }

        if (!isConnectedDevice(device)) {
            return false;
        }

        if (characteristic.getUuid() == authCharUuid) {

            String previousData = pendingData;

            Charset utf8 = StandardCharsets.UTF_8;
            String valueStr = previousData + new String(value, utf8);
            pendingData = valueStr;

            boolean isJson = false;

            if (!TextUtils.isEmpty(valueStr)) {
                try {
                    new JSONObject(valueStr);
                    isJson = true;
                } catch (JSONException exception) {
                    isJson = false;
                }
            }

            if (isJson) {
                boolean accepted = false;

                try {
                    String accountIdEnc = new JSONObject(pendingData)
                            .getString("accId");
                    String accountIdDec = aesUtil.decrypt(accountIdEnc);

                    DeviceInfo deviceInfoDetails = repository.getDeviceInfo();
                    String ownAccountId = (deviceInfoDetails != null) ? deviceInfoDetails.getAccountId() : null;

                    /* A device without an account id accepts any account */
                    boolean match = (ownAccountId == null) || (ownAccountId.length() == 0)
                            || ownAccountId.equals(accountIdDec);

                    EventLogger.logThreePairsPlain(Tag.PERIPH, EventCode.PAIR_STATE,
                            "ev", "ble_auth", "acct",
                            EventLogger.computeHmac("account", accountIdDec),
                            "match", String.valueOf(match));
                    accepted = match;
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                if (accepted) {
                    if (gattServer != null) {
                        gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
                    }

                    authenticated = true;
                    onAuthenticated();
                } else {
                    BluetoothGattServer server = gattServer;

                    if (server != null) {
                        server.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
                    }
                }
                pendingData = "";
            } else if (gattServer != null) {
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
            }
        } else if (authenticated) {
            onWrite(device, requestId, characteristic, value);
        } else if (gattServer != null) {
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
        }
        return true;
    }

    /**
     * Remembers the device and (re)starts a 30-minute timer for it.
     *
     * @param device device
     */
    public void startAuthTimer(BluetoothDevice device) {
        connectedDevice = device;

        if (authObserver != null) {
            authObserver.dispose();
        }

        long       duration = 30L;
        TimeUnit   unit = TimeUnit.MINUTES;
        Single<Long> timer = Single.timer(duration, unit, Schedulers.computation());

        Single<Long> mainTimer = timer.subscribeOn(AndroidSchedulers.mainThread());

        BaseGattServerStartTimeoutConnection actionHandler = new BaseGattServerStartTimeoutConnection(this, device);

        ConsumerSingleObserver<Long> newObserver = new ConsumerSingleObserver<>(actionHandler::invoke, Functions.emptyConsumer());
        mainTimer.subscribe(newObserver);
        authObserver = newObserver;
    }

    public final boolean handleDescriptorWrite(BluetoothDevice device, int requestId,
            BluetoothGattDescriptor descriptor) {
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        BluetoothGattService service = characteristic.getService();

        if ((service.getUuid() != getServiceUuid()) || !isConnectedDevice(device)) {
            return false;
        } else {
            EventLogger.logThreePairsPlain(Tag.PERIPH, EventCode.BR_TX, "srv", getServiceName(),
                                           "ev", "desc_write", "auth",
                                           String.valueOf(authenticated));

            if (authenticated) {

                if (gattServer != null) {
                    gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
                }

                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else if (gattServer != null) {
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
            }

            return true;
        }
    }

    /**
     * Handles a disconnect; resets the state if it was the connected device.
     *
     * @param device device
     */
    public final void onDisconnect(BluetoothDevice device) {
        EventLogger.logTwoPairs(Tag.PERIPH, EventCode.BR_TX, "srv", getServiceName(),
                                "ev", "disconnect");

        if (connectedDevice != null) {
            BluetoothDevice bluetoothDevice = connectedDevice;

            String address = bluetoothDevice.getAddress();

            if (Intrinsics.areEqual(address, device.getAddress())) {
                reset();
            }
        }
    }

    /**
     * Binds the server and callback and clears the authentication state.
     *
     * @param gattServer gattServer
     * @param callback callback
     */
    public void start(BluetoothGattServer gattServer, BluetoothController callback) {
        EventLogger.logTwoPairs(Tag.PERIPH, EventCode.BR_TX, "srv", getServiceName(),
                                "ev", "start");

        if (authObserver != null) {
            authObserver.dispose();
        }

        this.gattServer = gattServer;
        this.callback = callback;
        connectedDevice = null;
        authenticated = false;
        pendingData = "";
    }

    /**
     * Subclass hook: add this service's characteristics/descriptors to the
     * given service.
     *
     * @param service host service value
     */
    public abstract void configureService(BluetoothGattService service);

    public abstract UUID getServiceUuid();

    public abstract String getServiceName();

    /**
     * Subclass hook: handle an authenticated read.
     *
     * @param device device
     * @param requestId requestId
     * @param offset offset
     * @param characteristic characteristic
     */
    public abstract void onRead(BluetoothDevice device, int requestId, int offset,
                                BluetoothGattCharacteristic characteristic);

    /**
     * Subclass hook: handle an authenticated write.
     *
     * @param device device
     * @param requestId requestId
     * @param characteristic characteristic
     * @param value value
     */
    public abstract void onWrite(BluetoothDevice device, int requestId,
                                 BluetoothGattCharacteristic characteristic, byte[] value);

    /**
     * Subclass hook: called when the connected device disconnects.
     */
    public abstract void reset();
}
