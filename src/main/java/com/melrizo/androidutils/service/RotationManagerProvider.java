/*
 * Supplies a RotationManager wired to one AppContextHolder. Each invoke builds a new manager whose
 * device-state, Wi-Fi-status, rollback, probe and listener callbacks call back into that holder,
 * and it passes the holder's snapshot store.
 */
package com.melrizo.androidutils.service;

import com.melrizo.androidutils.provisioning.rotation.RotationManager;

import app.connectivity.AppContextHolder;
import app.connectivity.DeviceStateSupplier;
import app.connectivity.StateChangeListener;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Builds the RotationManager from the service's callbacks. */
public final class RotationManagerProvider implements Function0<RotationManager> {
    /**
     * The single holder that every callback of every built manager is bound to.
     */
    public final AppContextHolder service;

    /**
     * The service is held and bound into the manager's callbacks on each invoke().
     */
    public RotationManagerProvider(AppContextHolder service) {
        this.service = service;
    }

    @Override
    public final RotationManager invoke() {
        // Callbacks are fresh per call, while getSnapshotStore is read at invoke time; the two
        // StateChangeListeners differ only in their second argument, 0 and 1.
        return new RotationManager(
                (Function0) new DeviceStateSupplier(service, 1),
                (Function0) new RotationStatusSupplier(0, service, AppContextHolder.class,
                        "snapshotEnterpriseWifiStatus", "snapshotEnterpriseWifiStatus()Lkotlin/Triple;", 0),
                service.getSnapshotStore(),
                (Function1) new SsidRollbackHandler(1, service, AppContextHolder.class, "applyRollback",
                        "applyRollback(Ljava/lang/String;)V", 0),
                new StateChangeListener(service, 0),
                (Function1) new EnterpriseWifiProbe(1, service, AppContextHolder.class,
                        "probeEntWifiAuthFailure",
                        "probeEntWifiAuthFailure(Ljava/lang/String;)Lcom/melrizo/androidutils/helper/EnterpriseWifiStatus;",
                        0),
                new StateChangeListener(service, 1));
    }
}
