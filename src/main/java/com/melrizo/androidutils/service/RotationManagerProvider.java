package com.melrizo.androidutils.service;

import com.melrizo.androidutils.provisioning.rotation.RotationManager;

import app.connectivity.AppContextHolder;
import app.connectivity.DeviceStateSupplier;
import app.connectivity.StateChangeListener;

import lambdas.LogSink;

/** Builds the RotationManager from the service's callbacks. */
public final class RotationManagerProvider implements LogSink {
    public final AppContextHolder service;

    /**
     * The service is held and bound into the manager's callbacks on each create().
     */
    public RotationManagerProvider(AppContextHolder service) {
        this.service = service;
    }

    @Override
    public final Object create() {
        // Each call builds a new RotationManager, and nothing is cached here. The wrapper
        // arguments repeat the service's method names and JVM descriptors as strings, alongside
        // two StateChangeListener instances and a DeviceStateSupplier.
        return new RotationManager(
                new DeviceStateSupplier(service, 1),
                new MDMService$rotationManager$2$1(0, service, AppContextHolder.class,
                        "snapshotEnterpriseWifiStatus", "snapshotEnterpriseWifiStatus()Lkotlin/Triple;", 0),
                service.getSnapshotStore(),
                new MDMService$rotationManager$2$2(1, service, AppContextHolder.class, "applyRollback",
                        "applyRollback(Ljava/lang/String;)V", 0),
                new StateChangeListener(service, 0),
                new MDMService$rotationManager$2$3(1, service, AppContextHolder.class,
                        "probeEntWifiAuthFailure",
                        "probeEntWifiAuthFailure(Ljava/lang/String;)Lcom/melrizo/androidutils/helper/EnterpriseWifiStatus;",
                        0),
                new StateChangeListener(service, 1),
                null, null, 0L, 0L, 1920,
                null);
    }
}
