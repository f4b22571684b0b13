package com.melrizo.androidutils;

import app.rx.FunctionAdapter;

import ble.GattServers;

import callbacks.UuidCallback;

import comms.PollCallback;
import comms.UtilsAnalytics;

import app.connectivity.AppContextHolder;
import app.connectivity.BluetoothController;
import app.connectivity.BluetoothServiceData;
import app.connectivity.ConfigPoller;
import app.connectivity.GeoConfigLoader;
import app.connectivity.MediaProjectionData;
import app.connectivity.SecureLinkController;
import app.connectivity.VncSession;
import app.connectivity.WatchdogTask;
import app.connectivity.WifiFallbackController;

import app.ble.server.ConnectWifiServer;
import app.ble.server.SetupDeviceGattServer;

import app.logging.EventLogger;

import receivers.StateReceiver;

import app.mdm.DeviceInfoStore;
import app.mdm.MainRepository;
import app.mdm.RemoteRepositoryImpl;

import scheduling.AndroidSchedulerProvider;

import app.mdm2.MdmController;

import settings.prefs.ServerTypePrefs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.melrizo.androidutils.data.entity.DeviceInfo;
import com.melrizo.androidutils.data.entity.DeviceUUID;
import com.melrizo.androidutils.data.remote.RemoteControlRepository;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import dagger.android.DaggerService;

import io.reactivex.Single;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.observers.CallbackCompletableObserver;
import io.reactivex.internal.observers.ConsumerSingleObserver;
import io.reactivex.internal.subscribers.LambdaSubscriber;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.socket.client.Socket;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

import javax.inject.Inject;

import kotlin.Pair;

/**
 * Foreground service that, on each start command, pushes the stored device info to Bluetooth, wifi
 * fallback, VNC, secure link, MDM and config polling. Location and socket recovery run as separate
 * actions.
 */
public final class AppService extends DaggerService {

    @Inject
    public App app;

    @Inject
    public AppContextHolder mdmService;

    @Inject
    public UtilsAnalytics utilsAnalytic;

    @Inject
    public GeoConfigLoader locationService;

    @Inject
    public ConfigPoller deviceConfigPoller;

    @Inject
    public BluetoothController appBluetoothService;

    @Inject
    public VncSession vncService;

    @Inject
    public SecureLinkController wireGuardService;

    @Inject
    public WifiFallbackController wifiFallbackService;
    public Pair<String, Integer> lastPair;

    @Inject
    public MainRepository mainRepository;

    @Inject
    public ServerTypePrefs localDataSource;
    public final int notificationId = 100;
    public final String channelId = "DeviceUtils";

    /**
     * Records the uuid and server type on the MDM holder and disconnects when the type or custom
     * URL changes. It also starts the watchdog once and reports connecting while running.
     */
    public final void updateMdmConfig(int mdmServerType, String uuid) {
        AppContextHolder mdmService = this.mdmService;
        mdmService.pendingUuid = uuid;
        Integer previousServerType = mdmService.pendingServerType;
        mdmService.pendingServerType = Integer.valueOf(mdmServerType);
        String customMdmUrl = null;
        if (mdmServerType == 5) {
            customMdmUrl = ((DeviceInfoStore) mdmService.mainRepository).localDataSource.prefs.getString("CUSTOM_MDM_URL", null);
        }
        String previousUrl = mdmService.pendingMdmUrl;
        // The previous server type is read before it is overwritten. On the first call it is null, so a
        // type change can only force a disconnect after that.
        boolean typeChanged = previousServerType != null && previousServerType.intValue() != mdmServerType;
        // Only server type 5 reads CUSTOM_MDM_URL. A changed URL reconnects, but a null previous
        // pendingMdmUrl does not. For any other type pendingMdmUrl becomes null.
        boolean urlChanged = mdmServerType == 5 && previousUrl != null && !previousUrl.equals(customMdmUrl);
        if (typeChanged || urlChanged) {
            mdmService.disconnectSocket();
        }
        mdmService.pendingMdmUrl = customMdmUrl;
        // watchdogStarted makes the watchdog single start at most once, whatever later calls pass
        // in. Its observer is kept in retryObserver.
        if (!mdmService.watchdogStarted) {
            mdmService.watchdogStarted = true;
            WatchdogTask watchdogTask = new WatchdogTask(mdmService, 1);
            mdmService.retryObserver = Single.fromCallable(watchdogTask)
                    .subscribeOn(mdmService.schedulerProvider.backgroundScheduler())
                    .subscribe(Functions.emptyConsumer(), e -> EventLogger.logTwo(Tag.MDM, EventCode.SOCK_STATE,
                            "to", "watchdog_failed", "cause", e.getClass().getSimpleName()));
        }
        if (mdmService.running) {
            mdmService.reportConnecting();
        }
    }

    /**
     * Starts or stops VNC remote control to match an active device with remote control enabled.
     */
    public final void applyVncRemoteControl(DeviceInfo deviceInfo) {
        VncSession vncSession = this.vncService;
        String uuid = deviceInfo.getUuid();
        if (uuid != null) {
            boolean shouldBeActive = deviceInfo.isActiveDevice() && deviceInfo.isRemoteControl();
            // Acts only when the active state flips, so repeating the same state is a no-op. A
            // null uuid ignores the device info entirely.
            if (shouldBeActive != vncSession.active) {
                vncSession.active = shouldBeActive;
                if (shouldBeActive) {
                    vncSession.activate(uuid);
                    return;
                }
                // Teardown order: drop the uuid and the projection callback, release projection
                // and display, stop the session, then dispose any earlier activation request
                // before the unregister request replaces it.
                vncSession.activeUuid = null;
                vncSession.mediaProjectionController.unregisterService(vncSession);
                MediaProjectionData mediaProjectionData = vncSession.projectionData;
                if (mediaProjectionData != null) {
                    mediaProjectionData.projection.unregisterCallback(vncSession.listener);
                    mediaProjectionData.projection.stop();
                    mediaProjectionData.display.release();
                }
                vncSession.projectionData = null;
                vncSession.stop();
                vncSession.unregister(uuid);
            }
        }
    }

    /**
     * Applies the wifi fallback settings only when they differ from the last applied ones.
     */
    public final void applyWifiFallbackFeature(DeviceInfo deviceInfo) {
        DeviceInfo.FeatureInfo feature = deviceInfo.getFeature();
        if (feature != null) {
            WifiFallbackController wifiFallbackService = this.wifiFallbackService;
            DeviceInfo.FeatureInfo featureInfo = wifiFallbackService.fallbackInfo;
            boolean changed = true;
            // Only enable, retry interval and max retry days count as a change. With no earlier
            // feature info, the change is always applied.
            if (featureInfo != null && featureInfo.getEnableWifiFallback() == feature.getEnableWifiFallback() && featureInfo.getWifiFallbackRetryInterval() == feature.getWifiFallbackRetryInterval() && featureInfo.getWifiFallbackMaxRetryDay() == feature.getWifiFallbackMaxRetryDay()) {
                changed = false;
            }
            // Logged on every call, changed or not.
            EventLogger.logThreePairs(Tag.CFG, EventCode.FEAT_STATE, Level.DEBUG, "feat", "wifi_fallback", "state", feature.wifiFallbackEnable() ? "on" : "off", "chg", String.valueOf(changed));
            if (changed) {
                wifiFallbackService.fallbackInfo = feature;
                boolean wifiFallbackEnable = feature.wifiFallbackEnable();
                // A change that leaves the fallback enabled restarts it with the new settings; any
                // other change only stops it.
                if (wifiFallbackEnable) {
                    wifiFallbackService.stopFallback();
                    wifiFallbackService.startFallback(feature);
                } else {
                    wifiFallbackService.stopFallback();
                }
            }
        }
    }

    @Override // android.app.Service
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override // android.app.Service
    public final void onCreate() {
        super.onCreate();
        this.utilsAnalytic.logEvent("utils_service_create");
        // Channels exist only from API 26, so older versions build the notification without
        // creating one.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(this.channelId, this.channelId, NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Intent intent = new Intent(this, AppService.class);
        PendingIntent contentIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, this.channelId);
        builder.setContentTitle(getText(R.string.ui_title_settings));
        builder.setContentText(getText(R.string.notification_message));
        builder.setSmallIcon(R.drawable.ic_speaker_notes_on);
        builder.setContentIntent(contentIntent);
        builder.setOngoing(true);
        Notification notification = builder.build();
        // From API 29 the foreground start names the media-projection type. If that throws
        // SecurityException, it is logged as a downgrade and retried with the plain call, so the
        // service still reaches the foreground.
        if (Build.VERSION.SDK_INT < 29) {
            startForeground(this.notificationId, notification);
        } else {
            try {
                startForeground(this.notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } catch (SecurityException e) {
                EventLogger.logThreePairs(Tag.PROC, EventCode.CFG_DEGRADE, Level.ERROR, "key", "fg_service_type", "from", "mediaProjection", "to", "default");
                startForeground(this.notificationId, notification);
            }
        }
        // Marked running only after the foreground start returns.
        this.app.setServiceRunning(true);
    }

    @Override // android.app.Service
    public final void onDestroy() {
        super.onDestroy();
        this.utilsAnalytic.logEvent("utils_service_destroy");
        // Both poller subscriptions are cancelled, but the fields keep their references.
        ConfigPoller deviceConfigPoller = this.deviceConfigPoller;
        LambdaSubscriber lambdaSubscriber = deviceConfigPoller.intervalSubscriber;
        if (lambdaSubscriber != null) {
            SubscriptionHelper.cancel(lambdaSubscriber);
        }
        LambdaSubscriber lambdaSubscriber2 = deviceConfigPoller.pollSubscriber;
        if (lambdaSubscriber2 != null) {
            SubscriptionHelper.cancel(lambdaSubscriber2);
        }
        this.app.setServiceRunning(false);
    }

    @Override // android.app.Service
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent nothing is read. The work is handed to app.runService(10000L) and the
        // same value is returned as on every other path.
        if (intent == null) {
            this.app.runService(10000L);
            return START_STICKY;
        }
        DeviceInfo info = this.mainRepository.getDeviceInfo();
        int serverType = ((DeviceInfoStore) this.mainRepository).localDataSource.getServerType();
        if (info != null) {
            String uuid = info.getUuid();
            if (uuid != null) {
                this.utilsAnalytic.setDeviceUuid(uuid);
            }
        }
        String action = intent.getAction();
        if (action != null) {
            if (action.equals("RUN_ACTION")) {
                try {
                    String name = info != null ? info.getName() : null;
                    if (name != null && name.length() != 0
                            && !Objects.equals(Settings.Global.getString(getContentResolver(), "device_name"), name)) {
                        Settings.Global.putString(getContentResolver(), "device_name", name);
                    }
                } catch (Exception e) {
                    // Best effort: the global device name is not always writable.
                }
                BluetoothServiceData bluetoothData;
                if (info != null) {
                    bluetoothData = new BluetoothServiceData(info.getName(), info.getPairingCode(),
                            !TextUtils.isEmpty(info.getAccountId()));
                } else {
                    bluetoothData = new BluetoothServiceData(null, null, false);
                }
                BluetoothController bluetooth = this.appBluetoothService;
                String newName = bluetoothData.bluetoothName;
                boolean nameChanged;
                if (newName != null) {
                    BluetoothAdapter adapter = bluetooth.adapter;
                    if (adapter != null) {
                        // The adapter name is set only when a new name exists, an adapter exists,
                        // and the name differs. Only an actual setName counts as nameChanged.
                        if (Objects.equals(newName, adapter.getName())) {
                            newName = null;
                        }
                        if (newName != null) {
                            adapter.setName(newName);
                            nameChanged = true;
                        } else {
                            nameChanged = false;
                        }
                    } else {
                        nameChanged = false;
                    }
                } else {
                    nameChanged = false;
                }
                BluetoothServiceData previousData = bluetooth.serviceData;
                // Only a change in hasAccount counts, and only once earlier data exists. The first
                // bind is never a data change.
                boolean dataChanged = previousData != null && previousData.paired != bluetoothData.paired;
                bluetooth.serviceData = bluetoothData;
                Tag tag = Tag.PERIPH;
                EventCode code = EventCode.BR_TX;
                EventLogger.logThree(tag, code, "ev", "bind", "nameChg", String.valueOf(nameChanged), "dataChg",
                        String.valueOf(dataChanged));
                if (bluetooth.started) {
                    // With nothing changed, each GATT server that already has a server and is
                    // started is updated in place. Otherwise the whole controller refreshes.
                    if (!nameChanged && !dataChanged) {
                        GattServers gattServers = bluetooth.gattServers;
                        if (gattServers != null) {
                            SetupDeviceGattServer setupServer = gattServers.setupDeviceServer;
                            if (setupServer.gattServer != null && setupServer.started) {
                                setupServer.update(true);
                            }
                            ConnectWifiServer wifiServer = gattServers.connectWifiServer;
                            if (wifiServer.gattServer != null && wifiServer.started) {
                                wifiServer.update(true);
                            }
                        }
                    } else {
                        bluetooth.refresh();
                    }
                } else {
                    EventLogger.logOne(tag, code, "to", "started");
                    // The started flag keeps the state receiver from being registered twice, since
                    // this branch runs only while started is false.
                    bluetooth.started = true;
                    StateReceiver stateReceiver = bluetooth.stateReceiver;
                    IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
                    bluetooth.context.registerReceiver(stateReceiver, filter);
                    bluetooth.refresh();
                }
                // The feature appliers run only with stored device info. MDM config additionally
                // needs a uuid from that info.
                if (info != null) {
                    applyWifiFallbackFeature(info);
                    applyVncRemoteControl(info);
                    this.wireGuardService.apply(info, false);
                    String uuid = info.getUuid();
                    if (uuid != null) {
                        updateMdmConfig(serverType, uuid);
                    }
                }
                String uuid = info != null ? info.getUuid() : null;
                // The uuid is resolved in a fixed order: device info, then the stored DEVICE_INFO
                // JSON, then GENERATED_UUID, then one derived from android_id. A usable value at
                // any step skips the rest through break resolveUuid.
                resolveUuid:
                if (uuid == null) {
                    Context applicationContext = getApplicationContext();
                    ServerTypePrefs localDataSource = this.localDataSource;
                    String string = localDataSource.prefs.getString("DEVICE_INFO", null);
                    if (string != null) {
                        try {
                            // Read the uuid straight out of the stored device info JSON.
                            int start = string.indexOf("\"uuid\":\"");
                            if (start != -1) {
                                // Skips the 8 characters of "uuid":" so start points at the first
                                // character of the value. The value ends at the next quote, so an
                                // escaped quote inside it would cut it short.
                                start += 8;
                                int end = string.indexOf("\"", start);
                                if (end != -1) {
                                    uuid = string.substring(start, end);
                                    // An empty value or the literal text null counts as no uuid,
                                    // and the lookup falls through to GENERATED_UUID.
                                    if (uuid.length() <= 0 || uuid.equals("null")) {
                                        uuid = null;
                                    }
                                } else {
                                    uuid = null;
                                }
                            } else {
                                uuid = null;
                            }
                            if (uuid != null && uuid.length() != 0) {
                                break resolveUuid;
                            }
                        } catch (Exception e) {
                        }
                    }
                    SharedPreferences prefs = localDataSource.prefs;
                    uuid = prefs.getString("GENERATED_UUID", null);
                    if (uuid == null || uuid.length() == 0) {
                        String androidId;
                        try {
                            androidId = Settings.Secure.getString(applicationContext.getContentResolver(), "android_id");
                            // Skip the well-known placeholder ANDROID_ID value.
                            if (Objects.equals(androidId, "9774d56d682e549c")) {
                                androidId = null;
                            }
                        } catch (Exception e) {
                            EventLogger.logThree(Tag.BOOT, EventCode.ID_CHURN, "src", "android_id", "reason", "threw",
                                    "cause", e.getClass().getSimpleName());
                            androidId = null;
                        }
                        if (androidId != null && androidId.length() != 0) {
                            byte[] bytes = androidId.getBytes(StandardCharsets.UTF_8);
                            // nameUUIDFromBytes is name based and deterministic, so the same
                            // android_id always yields the same uuid. It is stored so later starts
                            // read GENERATED_UUID instead of deriving it again.
                            uuid = UUID.nameUUIDFromBytes(bytes).toString();
                            prefs.edit().putString("GENERATED_UUID", uuid).apply();
                            EventLogger.logThree(Tag.BOOT, EventCode.ID_CHURN, "src", "android_id", "ev", "generated",
                                    "uuid", EventLogger.maskValue("uuid", uuid));
                        } else {
                            // With no usable android_id, uuid stays null and config polling is
                            // skipped below.
                            EventLogger.logTwo(Tag.BOOT, EventCode.ID_CHURN, "src", "android_id", "reason", "empty");
                            uuid = null;
                        }
                    }
                }
                if (uuid == null) {
                    EventLogger.logTwo(Tag.MDM, EventCode.PAIR_STATE, "ev", "poll_skipped", "reason", "no_uuid");
                } else {
                    Tag mdmTag = Tag.MDM;
                    EventCode pairState = EventCode.PAIR_STATE;
                    EventLogger.logTwo(mdmTag, pairState, "ev", "poll_arm", "uuid", EventLogger.maskValue("uuid", uuid));
                    ConfigPoller poller = this.deviceConfigPoller;
                    PollCallback pollCallback = new PollCallback(this, serverType, 0);
                    UuidCallback pairedCallback = new UuidCallback(10, this, uuid);
                    EventLogger.logThree(mdmTag, pairState, "ev", "poll_start", "paired", String.valueOf(poller.paired),
                            "uuid", EventLogger.maskValue("uuid", uuid));
                    // A paired poller polls config directly. Otherwise the pairing start time is
                    // recorded before pairing polls begin with 4000L.
                    if (poller.paired) {
                        poller.pollConfig(uuid, pollCallback);
                    } else {
                        poller.pairingStartTime = SystemClock.elapsedRealtime();
                        poller.pollPairing(uuid, 4000L, pairedCallback, pollCallback);
                    }
                }
            } else if (action.equals("UPDATE_LOCATION_ACTION")) {
                String uuid = info != null ? info.getUuid() : null;
                if (uuid != null) {
                    // isPaired false resets the location loader and deletes its cached access
                    // points. True requests a location for the uuid.
                    if (!intent.getBooleanExtra("isPaired", false)) {
                        GeoConfigLoader location = this.locationService;
                        Tag tag = Tag.CFG;
                        EventCode code = EventCode.CFG_APPLY;
                        Level level = Level.DEBUG;
                        EventLogger.logTwoPairs(tag, code, level, "src", "geo", "ev", "reset");
                        EventLogger.logTwoPairs(tag, code, level, "src", "geo", "ev", "stop");
                        // The pending request is disposed and both flags cleared, so the next
                        // request starts from an unloaded state.
                        ConsumerSingleObserver requestObserver = location.requestObserver;
                        if (requestObserver != null) {
                            DisposableHelper.dispose(requestObserver);
                        }
                        location.requestObserver = null;
                        location.pendingRequest = false;
                        location.requested = false;
                        Context context = location.context;
                        File externalCacheDir = context.getExternalCacheDir();
                        String absolutePath;
                        // Without external cache storage, or if the cache folder cannot be
                        // created, there is no file to delete and the reset ends here.
                        if (externalCacheDir != null) {
                            File cacheDir = new File(externalCacheDir, "deviceUtilsCache");
                            if (cacheDir.exists() || cacheDir.mkdirs()) {
                                absolutePath = cacheDir.getAbsolutePath();
                            } else {
                                EventLogger.logTwoPairs(Tag.RES, EventCode.DISK_BAND, Level.ERROR, "ev", "mkdir_failed",
                                        "what", "cache");
                                absolutePath = null;
                            }
                        } else {
                            absolutePath = null;
                        }
                        File file;
                        if (absolutePath != null) {
                            file = new File(absolutePath, "wifi_access_points_cache");
                        } else {
                            file = null;
                        }
                        if (file != null && file.exists() && !file.delete()) {
                            // The return type lets this be written as a throw so the branch ends
                            // here. The IOException leaves onStartCommand unchecked.
                            throw sneakyThrow(new IOException("Failed to delete cached file: "
                                    .concat("wifi_access_points_cache")));
                        }
                    } else {
                        this.locationService.requestLocation(uuid);
                    }
                }
            } else if (action.equals("CHECK_RECOVER_ACTION") && info != null) {
                AppContextHolder mdm = this.mdmService;
                if (mdm.running) {
                    String pendingUuid = mdm.pendingUuid;
                    if (pendingUuid != null) {
                        MdmController socketClient = mdm.socketClient;
                        Socket socket = socketClient.socket;
                        // Reconnects only when there is no socket or it is not connected.
                        // disconnect runs before connect even when the socket is null.
                        if (socket == null || !socket.connected()) {
                            EventLogger.logTwo(Tag.MDM, EventCode.SOCK_STATE, "to", "recovering", "reason", "not_connected");
                            socketClient.disconnect();
                            socketClient.connect(pendingUuid);
                        }
                    }
                }
            }
        }
        return START_STICKY;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
