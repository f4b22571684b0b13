package com.melrizo.androidutils.receiver;

import A0.DispatchTask;

import H2.JsonConverter;

import P2.MelrizoCommunication;

import S2.DeviceInfoStore;
import S2.MainRepository;

import Z2.ActionHandler;

import android.content.Context;
import android.content.Intent;

import com.melrizo.androidutils.App;
import com.melrizo.androidutils.data.entity.DeviceInfo;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import dagger.android.DaggerBroadcastReceiver;

import app.logging.EventLogger;
import app.logging.LogExporter;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public class MelrizoCommunicationReceiver extends DaggerBroadcastReceiver {
    public static final int DEFAULT_SERVICE_TYPE = 0;
    public App app;
    public JsonConverter gson;
    public MainRepository mainRepository;
    public MelrizoCommunication melrizoCommunication;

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
        super.onReceive(context, intent);
        EventLogger.logAt(Tag.PERIPH, EventCode.BR_TX, Level.DEBUG, "ev", "rx", "what", intent != null ? intent.getAction() : null);
        if (intent != null) {
            String action = intent.getAction();
            if ("com.melrizo.action.SEND_DEVICE".equals(action)) {
                try {
                    if (intent.hasExtra("device")) {
                        String deviceString = intent.getStringExtra("device");
                        int serviceType = intent.getIntExtra("serviceType", 0);
                        JsonConverter jsonConverter = this.gson;
                        if (jsonConverter == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("gson");
                            throw null;
                        }
                        DeviceInfo deviceInfo = (DeviceInfo) jsonConverter.fromJson(DeviceInfo.class, deviceString);
                        EventLogger.track(Tag.MDM, EventCode.PAIR_STATE, "ev", "bound", "srv", serviceType);
                        if (deviceInfo != null) {
                            ((DeviceInfoStore) getMainRepository()).saveDeviceInfo(deviceInfo);
                        }
                        ((DeviceInfoStore) getMainRepository()).preferences.sharedPreferences.edit().putInt("SERVER_TYPE", serviceType).apply();
                        if (serviceType == 5) {
                            ((DeviceInfoStore) getMainRepository()).setCustomApiUrl(intent.getStringExtra("apiUrl"));
                            ((DeviceInfoStore) getMainRepository()).setCustomMdmUrl(intent.getStringExtra("mdmUrl"));
                        } else {
                            ((DeviceInfoStore) getMainRepository()).setCustomApiUrl(null);
                            ((DeviceInfoStore) getMainRepository()).setCustomMdmUrl(null);
                        }
                    }
                } catch (Exception e) {
                } finally {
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
                    LogExporter optLogExport = getApp().getOptLogExport();
                    if (optLogExport != null) {
                        ActionHandler onZipReady = new ActionHandler(6);
                        // Reuse an already built zip, otherwise build it on the exporter's executor.
                        File zip = (File) optLogExport.lastZip.get();
                        if (zip != null) {
                            onZipReady.invoke(zip);
                        } else {
                            DispatchTask task = new DispatchTask(17, optLogExport, onZipReady);
                            optLogExport.executor.execute(task);
                        }
                    }
                    MelrizoCommunication melrizoCommunication = this.melrizoCommunication;
                    if (melrizoCommunication != null) {
                        melrizoCommunication.requestLogExport();
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("melrizoCommunication");
                        throw null;
                    }
                } catch (Exception e2) {
                    EventLogger.log(Tag.RING, EventCode.LOG_STATE, Level.ERROR, "ev", "export_failed", "src", "utils", "cause", e2.getClass().getSimpleName());
                }
            }
        }
    }
}
