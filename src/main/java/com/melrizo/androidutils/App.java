package com.melrizo.androidutils;

import app.connectivity.AppContextHolder;
import app.connectivity.BluetoothController;
import app.connectivity.DebounceWatchdog;
import app.connectivity.GeoConfigLoader;
import app.connectivity.RebootWatchdog;
import app.connectivity.SecureLinkController;
import app.connectivity.VncSession;
import app.connectivity.WifiFallbackController;
import app.connectivity.WifiRecovery;
import app.injection.AppComponent;
import app.logging.EventLogger;
import app.logging.LogConfig;
import app.logging.LogExporter;
import app.mdm.DeviceInfoStore;
import app.mdm.MainRepository;
import app.mdm.RemoteRepository;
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

import com.melrizo.androidutils.receiver.OptLogExportProvider;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.MemorySampler;
import com.melrizo.optlog.OptLogger;
import com.melrizo.optlog.Tag;

import comms.UtilsAnalytics;
import communication.PlayerCommunication;

import dagger.android.AndroidInjector;
import dagger.android.DaggerApplication;

import java.io.File;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;

import modules.AppModule;

import ota.OtaHelper;

import remote.RemoteModule;

import scheduling.SchedulerProvider;

import settings.SettingsModule;

/**
 * The Application. It installs the optlog event log first, then DaggerApplication.onCreate()
 * injects it through applicationInjector() (AppComponent fills the fields below), then it sets the
 * controllers running and starts the workers.
 */
public class App extends DaggerApplication implements Configuration.Provider {
    public OptLogger optLogger;
    public Boolean logEnable;
    public MainRepository mainRepository;
    public RemoteRepository remoteRepository;
    public PlayerCommunication melrizoCommunication;
    public BluetoothController appBluetoothService;
    public WifiFallbackController wifiFallbackService;
    public WifiRecovery wifiRecoveryService;
    public VncSession vncService;
    public SecureLinkController wireGuardService;
    public AppContextHolder mdmService;
    public GeoConfigLoader locationService;
    public DebounceWatchdog playerWatchdogService;
    public RebootWatchdog uiWatchdogService;
    public SchedulerProvider schedulerProvider;
    public UtilsAnalytics utilsAnalytic;
    private volatile boolean serviceRunning;
    private final Lazy<Object> optLogExport = LazyKt.lazy(() -> new WorkTaskSupplier(4, this).get());

    @Override
    public void onCreate() {
        installOptLog();
        super.onCreate();
        if (Boolean.TRUE.equals(logEnable)) {
            EventLogger.logcatTag = "optlog";
        }
        appBluetoothService.setRunning(true);
        wifiRecoveryService.setRunning(true);
        uiWatchdogService.setRunning(true);
        playerWatchdogService.setRunning(true);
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
        return new AppComponent(new AppModule(), new SettingsModule(), new RemoteModule(), this);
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
        Intent intent = new Intent(this, AppService.class).setAction(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startForegroundService(intent);
    }

    public static Object createLazyValue(App app) {
        return new LogExporter(app.optLogger, app.getExternalFilesDir(null), "utils");
    }
}
