package com.melrizo.androidutils;

import app.logging.EventLogger;
import app.logging.LogConfig;
import app.logging.LogExporter;
import app.mdm.DeviceInfoStore;
import app.mdm.MainRepository;
import app.scheduling.WorkTaskSupplier;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.common.collect.ImmutableMap;
import com.melrizo.androidutils.receiver.OptLogExportProvider;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.MemorySampler;
import com.melrizo.optlog.OptLogger;
import com.melrizo.optlog.Tag;

import dagger.android.AndroidInjector;
import dagger.android.DaggerApplication;
import dagger.android.DaggerApplication_MembersInjector;
import dagger.android.DispatchingAndroidInjector_Factory;

import java.io.File;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;

import ota.OtaHelper;

/**
 * The Application. It installs the optlog event log first, then DaggerApplication.onCreate()
 * injects it through applicationInjector().
 */
public class App extends DaggerApplication implements Configuration.Provider {
    public OptLogger optLogger;
    public MainRepository mainRepository;
    private volatile boolean serviceRunning;
    private final Lazy<Object> optLogExport = LazyKt.lazy(() -> new WorkTaskSupplier(4, this).get());

    @Override
    public void onCreate() {
        installOptLog();
        super.onCreate();
        startWork();
    }

    /** WorkManager starts on demand with this configuration (no manifest merge brings its initializer). */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    /** The recovery worker every 15 minutes, one AppWorker check at start, and the OTA check. */
    private void startWork() {
        WorkManager workManager = WorkManager.getInstance(this);
        workManager.enqueueUniquePeriodicWork("recover", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(RecoverWorker.class, 15, TimeUnit.MINUTES).build());
        workManager.enqueue(new OneTimeWorkRequest.Builder(AppWorker.class).build());
        OtaHelper.start(this);
    }

    @Override
    protected AndroidInjector<? extends DaggerApplication> applicationInjector() {
        return app -> DaggerApplication_MembersInjector.injectAndroidInjector(app,
                DispatchingAndroidInjector_Factory.newInstance(ImmutableMap.of(), ImmutableMap.of()));
    }

    /** The optlog ring lives in files/optlog; every EventLogger call writes to it from now on. */
    private void installOptLog() {
        optLogger = new OptLogger(new LogConfig(new File(getFilesDir(), "optlog")));
        optLogger.setMemorySampler(new MemorySampler(this));
        EventLogger.sink = optLogger;
        EventLogger.enabled = true;
        optLogger.start();
        OptLogExportProvider.optLog = getOptLogExport();
        optLogger.scanExitReasons(this);
    }

    /** The optlog exporter, made on first use; its zips go to the external files dir. */
    public LogExporter getOptLogExport() {
        return (LogExporter) optLogExport.getValue();
    }

    /** Logs the request, then reboots the device (needs REBOOT); the reason goes to the system. */
    public void rebootWithReason(String reason) {
        EventLogger.logSimple(Tag.PROC, EventCode.REBOOT_REQ, "cause", reason);
        ((PowerManager) getSystemService(Context.POWER_SERVICE)).reboot(reason);
    }

    public DeviceInfoStore getMainRepository() {
        return (DeviceInfoStore) mainRepository;
    }

    public boolean isServiceRunning() {
        return serviceRunning;
    }

    public void setServiceRunning(boolean running) {
        serviceRunning = running;
    }

    /** Asks the running service to reconnect what dropped (the MDM socket). */
    public void checkAndRecover() {
        startAppService("CHECK_RECOVER_ACTION", null);
    }

    /** After delayMs, starts AppService with RUN_ACTION. */
    public void runService(long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> startAppService("RUN_ACTION", null), delayMs);
    }

    /** Starts AppService with the action and extras. */
    public void startAppService(String action, Bundle extras) {
        Intent intent = new Intent(action).setClassName(this, "com.melrizo.androidutils.AppService");
        if (extras != null) {
            intent.putExtras(extras);
        }
        startForegroundService(intent);
    }

    public static Object createLazyValue(App app) {
        return new LogExporter(app.optLogger, app.getExternalFilesDir(null), "utils");
    }
}
