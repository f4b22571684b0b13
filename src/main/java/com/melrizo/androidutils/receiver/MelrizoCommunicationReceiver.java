/*
 * Handles three broadcast actions after super.onReceive has run. SEND_DEVICE stores a device
 * record, a server type and custom URLs in the main repository, then restarts the app service.
 * UPDATE_LOCATION passes the intent extras on to an app service start. EXPORT_LOGS builds or
 * reuses a local log zip and also asks the player side for a log export. Injected fields are read
 * through getters that throw UninitializedPropertyAccessException when they are unset. A null
 * intent or any other action is only logged.
 */
package com.melrizo.androidutils.receiver;

import app.core.ActionHandler;
import app.mdm.DeviceInfoStore;
import app.mdm.MainRepository;

import android.content.Context;
import android.content.Intent;

import com.melrizo.androidutils.App;
import com.melrizo.androidutils.data.entity.DeviceInfo;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import com.google.gson.Gson;

import communication.PlayerCommunication;

import dagger.android.DaggerBroadcastReceiver;

import app.logging.EventLogger;
import app.logging.LogExporter;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public class MelrizoCommunicationReceiver extends DaggerBroadcastReceiver {
    /**
     * Server type stored when the intent has no serviceType extra.
     */
    public static final int DEFAULT_SERVICE_TYPE = 0;
    public App app;
    public Gson gson;
    public MainRepository mainRepository;
    public PlayerCommunication melrizoCommunication;

    /**
     * Works like a Kotlin lateinit getter: the Intrinsics call throws, and the throw null after it
     * is never reached.
     */
    public final App getApp() {
        App app = this.app;
        if (app != null) {
            return app;
        }
        Intrinsics.throwUninitializedPropertyAccessException("app");
        throw null;
    }

    public final MainRepository getMainRepository() {
        MainRepository mainRepository = this.mainRepository;
        if (mainRepository != null) {
            return mainRepository;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mainRepository");
        throw null;
    }

    @Override // dagger.android.DaggerBroadcastReceiver, android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        // Must run first, because the Dagger receiver base injects the fields here and every
        // getter below depends on them.
        super.onReceive(context, intent);
        EventLogger.logAt(Tag.PERIPH, EventCode.BR_TX, Level.DEBUG, "ev", "rx", "what", intent != null ? intent.getAction() : null);
        if (intent != null) {
            String action = intent.getAction();
            if ("com.melrizo.action.SEND_DEVICE".equals(action)) {
                try {
                    // Without a device extra the repository is not changed, but the finally block
                    // still restarts the service.
                    if (intent.hasExtra("device")) {
                        String deviceString = intent.getStringExtra("device");
                        int serviceType = intent.getIntExtra("serviceType", DEFAULT_SERVICE_TYPE);
                        Gson jsonConverter = this.gson;
                        if (jsonConverter == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("gson");
                            throw null;
                        }
                        // Gson returns null for a null or empty string, so the record is saved
                        // only when parsing yields an object. Malformed JSON throws and is caught
                        // below.
                        DeviceInfo deviceInfo = jsonConverter.fromJson(deviceString, DeviceInfo.class);
                        EventLogger.track(Tag.MDM, EventCode.PAIR_STATE, "ev", "bound", "srv", String.valueOf(serviceType));
                        if (deviceInfo != null) {
                            getMainRepository().saveDeviceInfo(deviceInfo);
                        }
                        ((DeviceInfoStore) getMainRepository()).localDataSource.prefs.edit().putInt("SERVER_TYPE", serviceType).apply();
                        // The server type is stored even when the device record was null. Example:
                        // serviceType 5 stores the apiUrl and mdmUrl extras, each null if absent.
                        // Any other value, including the default 0, clears both custom URLs.
                        if (serviceType == 5) {
                            getMainRepository().setCustomApiUrl(intent.getStringExtra("apiUrl"));
                            getMainRepository().setCustomMdmUrl(intent.getStringExtra("mdmUrl"));
                        } else {
                            getMainRepository().setCustomApiUrl(null);
                            getMainRepository().setCustomMdmUrl(null);
                        }
                    }
                } catch (Exception e) {
                    EventLogger.log(Tag.PERIPH, EventCode.BR_TX, Level.ERROR, "ev", "device_rejected", "cause", e.getClass().getSimpleName());
                } finally {
                    // Runs on success, after a caught exception and when the device extra is
                    // missing, passing 2000 to runService each time.
                    getApp().runService(2000L);
                }
                return;
            }
            if ("com.melrizo.action.UPDATE_LOCATION".equals(action)) {
                getApp().startAppService("UPDATE_LOCATION_ACTION", intent.getExtras());
                return;
            }
            if ("com.melrizo.action.EXPORT_LOGS".equals(action)) {
                try {
                    // When this returns null, no local zip is built or reused, but the player-side
                    // request below is still sent.
                    LogExporter optLogExport = getApp().getOptLogExport();
                    if (optLogExport != null) {
                        // Created before the branch, so a cached zip and a fresh export reach the
                        // same callback.
                        ActionHandler onZipReady = new ActionHandler(6);
                        // Reuse an already built zip, otherwise build it on the exporter's executor.
                        File zip = (File) optLogExport.pendingZip.get();
                        if (zip != null) {
                            onZipReady.invoke(zip);
                        } else {
                            // Export, then hand the zip (null on failure) on.
                            optLogExport.executor.execute(() -> {
                                File exported;
                                try {
                                    // An export error becomes null, so the callback still runs
                                    // once on the executor. Anything the callback throws is
                                    // dropped there.
                                    exported = optLogExport.exportLogs();
                                } catch (Throwable exportError) {
                                    exported = null;
                                }
                                try {
                                    onZipReady.invoke(exported);
                                } catch (Throwable callbackError) {
                                }
                            });
                        }
                    }
                    // An unset field throws here, and the exception is caught and logged below
                    // like any other export error.
                    PlayerCommunication melrizoCommunication = this.melrizoCommunication;
                    if (melrizoCommunication != null) {
                        melrizoCommunication.requestLogExport();
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("melrizoCommunication");
                        throw null;
                    }
                } catch (Exception e) {
                    EventLogger.log(Tag.RING, EventCode.LOG_STATE, Level.ERROR, "ev", "export_failed", "src", "utils", "cause", e.getClass().getSimpleName());
                }
            }
        }
    }
}
