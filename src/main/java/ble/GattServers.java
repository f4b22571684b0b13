package ble;

import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import app.ble.server.ConnectWifiServer;
import app.ble.server.RemoteGattServer;
import app.ble.server.ServerCallback;
import app.ble.server.SetupDeviceGattServer;
import app.connectivity.BluetoothController;
import app.core.AesDecryptor;
import app.mdm.MainRepository;

import communication.PlayerCommunication;

import kotlin.jvm.internal.Intrinsics;

import java.util.UUID;

import scheduling.SchedulerProvider;

/**
 * The GATT server of the device and its three services: remote keys, Wi-Fi provisioning and device
 * setup. All three share the one server; requests go to each in turn (ServerCallback).
 */
public final class GattServers {
    public final Context context;
    public final BluetoothManager bluetoothManager;
    public final RemoteGattServer remoteGattServer;
    public final ConnectWifiServer connectWifiServer;
    public final SetupDeviceGattServer setupDeviceServer;
    public BluetoothGattServer gattServer;
    public BluetoothController controller;

    public GattServers(PlayerCommunication communication, MainRepository mainRepository, AesDecryptor aesUtil,
                       BluetoothManager bluetoothManager, Context context, SchedulerProvider schedulerProvider) {
        this.context = context;
        this.bluetoothManager = bluetoothManager;
        this.remoteGattServer = new RemoteGattServer(context, schedulerProvider, mainRepository, aesUtil);
        this.connectWifiServer = new ConnectWifiServer(context, schedulerProvider, mainRepository, aesUtil, communication);
        this.setupDeviceServer = new SetupDeviceGattServer(context, schedulerProvider, mainRepository, aesUtil, communication);
    }

    /** Opens the server and adds the remote service; onServiceAdded adds the others after it. */
    public final void open(BluetoothController controller) {
        this.controller = controller;
        gattServer = bluetoothManager.openGattServer(context, new ServerCallback(this));
        remoteGattServer.start(gattServer, controller);
        gattServer.addService(remoteGattServer.createService());
    }

    public final void close() {
        connectWifiServer.stop();
        setupDeviceServer.stop();
        if (gattServer != null) {
            gattServer.close();
        }
        gattServer = null;
        controller = null;
    }

    public final void onServiceAdded(BluetoothGattService newService) {
        final BluetoothGattServer server = gattServer;
        // Nothing is added unless both the GATT server and the controller are still
        // present.
        if (server == null) return;
        final BluetoothController bleController = controller;
        if (bleController == null) return;
        // The service whose add just completed; services are chained so that each
        // completed add triggers the next one: remote, then Wi-Fi, then device setup.
        if (newService != null) {
            UUID serviceId = newService.getUuid();
            if (serviceId == remoteGattServer.getServiceUuid()) {
                connectWifiServer.start(server, bleController);
                server.addService(connectWifiServer.createService());
                return;
            }
            if (Intrinsics.areEqual(newService.getUuid(), connectWifiServer.getServiceUuid())) {
                setupDeviceServer.start(server, bleController);
                server.addService(setupDeviceServer.createService());
            }
        }
    }
}
