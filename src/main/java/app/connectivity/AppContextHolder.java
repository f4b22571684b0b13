package app.connectivity;

import android.content.Context;
import android.net.wifi.WifiManager;

import app.logging.EventLogger;
import app.mdm.AppDependencies;
import app.mdm.MainRepository;
import app.mdm2.MdmApiClients;
import app.mdm2.MdmController;

import com.google.gson.Gson;
import com.melrizo.androidutils.App;
import com.melrizo.androidutils.data.entity.WifiAccessPoints;
import com.melrizo.androidutils.data.remote.MdmUrlResolver;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Tag;

import com.melrizo.androidutils.provisioning.rotation.RotationManager;
import com.melrizo.androidutils.service.MediaProjectionController;
import com.melrizo.androidutils.service.RotationManagerProvider;

import capture.Screenshot;

import communication.PlayerCommunication;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;

import remote.RemoteModule;

import scheduling.SchedulerProvider;

import screenshot.ScreenshotManager;

import upload.UploadListener;
import upload.UploadService;

import util.ViewUtil;

/**
 * The MDM service ("MDMService"): keeps the socket.io link to the MDM server for the device
 * AppService hands it (updateMdmConfig) and runs the commands the server sends.
 */
public class AppContextHolder extends EnterpriseWifiHost {
    public final App app;
    public final Context context;
    public final SchedulerProvider schedulerProvider;
    public final MainRepository mainRepository;
    public final PlayerCommunication communication;
    public final AppDependencies appDependencies;
    public final MdmUrlResolver urlResolver;
    public final MdmApiClients signer;
    public final MdmController socketClient;

    /** The device uuid, server type and custom MDM URL of the last updateMdmConfig. */
    public volatile String pendingUuid;
    public volatile Integer pendingServerType;
    public volatile String pendingMdmUrl;
    /** Set once the watchdog (WatchdogTask) has been started; it sets running. */
    public volatile boolean watchdogStarted;
    public volatile boolean running;
    public Disposable retryObserver;
    /** The screenshot command's parts, set by VpnManagerProvider. */
    public MediaProjectionController projectionController;
    public ScreenshotManager screenshotManager;
    public UploadService uploadService;
    /** The reconnect tick started by WatchdogTask. */
    public Disposable watchdog;

    public AppContextHolder(App app, SchedulerProvider schedulerProvider, MainRepository mainRepository,
                            PlayerCommunication communication, MdmUrlResolver urlResolver, MdmApiClients signer, Gson gson) {
        super(app);
        this.app = app;
        this.context = app.getApplicationContext();
        this.schedulerProvider = schedulerProvider;
        this.mainRepository = mainRepository;
        this.communication = communication;
        this.appDependencies = new AppDependencies(context, schedulerProvider, communication);
        this.urlResolver = urlResolver;
        this.signer = signer;
        this.socketClient = new MdmController(this, new AppHolder(app), gson);
    }

    /** The same client under the name the rotation code uses. */
    private final kotlin.Lazy<RotationManager> rotation = kotlin.LazyKt.lazy(new RotationManagerProvider(this));

    @Override
    public RotationManager getRotationManager() {
        return rotation.getValue();
    }

    /** Reports the enterprise Wi-Fi status (status, detail, profile id) to the server with the presence payload. */
    @Override
    public void emitCapabilities() {
        super.emitCapabilities();
        emitPresence("networkAuthStatus", getNetworkAuthStatus(), "networkAuthDetail", getNetworkAuthDetail(),
                "networkProfileId", getNetworkProfileId());
    }

    /** Reports the cleared profile id to the server with the presence payload. */
    @Override
    public void emitClear(String profileId) {
        super.emitClear(profileId);
        emitPresence("clearedNetworkProfileId", profileId);
    }

    /** Sends mdm[presence] with these key-value pairs added to the payload. */
    private void emitPresence(String... pairs) {
        JSONObject payload = socketClient.buildPayload();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                payload.put(pairs[i], JSONObject.wrap(pairs[i + 1]));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        socketClient.emit("mdm[presence]", payload);
    }

    /**
     * TAKE_SCREENSHOT: screen-capture consent, one capture, a PNG, then the upload to the URL the
     * server names for the file (asked with mdm[uploadTarget]). Blocks; 2 when uploaded.
     */
    public Integer takeScreenshot() throws Exception {
        ServiceController requester = new ServiceController(context) {
        };
        // The projection controller works on the main thread only.
        try {
            Screenshot shot = Single.defer(() -> {
                        projectionController.registerService(requester);
                        return projectionController.requestMediaProjection(requester);
                    })
                    .flatMap(screenshotManager::makeScreenshot)
                    .subscribeOn(schedulerProvider.mainThread())
                    .timeout(30, TimeUnit.SECONDS)
                    .blockingGet();
            String name = (pendingUuid == null ? "" : pendingUuid) + "_" + System.currentTimeMillis() + "_screenshot.png";
            String path = shot.saveAsPng(new File(context.getCacheDir(), "screenshot.png"));
            UploadListener target = Single.<UploadListener>create(emitter -> socketClient.socket.emit("mdm[uploadTarget]",
                            new Object[] {new JSONObject().put("fileName", name)},
                            args -> emitter.onSuccess(new UploadListener(((JSONObject) args[0]).optString("url")))))
                    .timeout(30, TimeUnit.SECONDS)
                    .blockingGet();
            uploadService.upload(name, path, target).blockingGet();
            return 2;
        } finally {
            schedulerProvider.mainThread().scheduleDirect(() -> projectionController.unregisterService(requester));
        }
    }

    public MdmController getSocketService() {
        return socketClient;
    }

    /**
     * The socket.io server: the MDM host of the server type (MdmUrlResolver), else the
     * melrizo.mdmUrl setting, by default the stand-in server.
     */
    public String socketUrl() {
        HttpUrl url = urlResolver.resolveMdmBaseUrl();
        if (url == null) {
            url = HttpUrl.get(System.getProperty("melrizo.mdmUrl", RemoteModule.LOCAL + "api/"));
        }
        return url.scheme() + "://" + url.host() + ":" + url.port();
    }

    public void disconnectSocket() {
        EventLogger.logTwo(Tag.MDM, EventCode.SOCK_STATE, "to", "disconnecting", "reason", "config_changed");
        socketClient.disconnect();
    }

    /** Connects the socket for the pending uuid unless it is already connected. */
    public void reportConnecting() {
        String uuid = pendingUuid;
        if (uuid != null && (socketClient.socket == null || !socketClient.socket.connected())) {
            EventLogger.logTwo(Tag.MDM, EventCode.SOCK_STATE, "to", "connecting", "type", String.valueOf(pendingServerType));
            socketClient.connect(uuid);
        }
    }

    /** Adds and joins the network (ADD_WIFI, SD-card auto-config); 2 when done. */
    public Integer connectToWifiNw(WifiAccessPoints ap) {
        ViewUtil.connectToWifi(context, ap.getSsid(), ap.getPassword(), ap.getType(), ap.getHidden());
        return 2;
    }

    /** Forgets the configured networks with these SSIDs (REMOVE_WIFI); 2 when done. */
    public Integer removeWifi(List<String> ssids) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        for (String ssid : ssids) {
            ViewUtil.removeNetwork(context, wifiManager, ssid);
        }
        wifiManager.saveConfiguration();
        return 2;
    }
}
