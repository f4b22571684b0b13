/*
 * Robolectric tests that drive MdmController the way the MDM server would. Each command is wrapped
 * in a cmdExec payload and run through SocketCommandTask on the calling thread. A Socket subclass
 * catches the replies and records what is emitted instead of sending it. The AppContextHolder gets
 * trampoline schedulers, so work scheduled through it runs inline and each test can assert as soon
 * as the command returns. A MockWebServer serves downloads in the order they were enqueued, and
 * tearDown restores the zone, disconnects the controller and clears the URL property so state does
 * not carry into the next test.
 */
package app.mdm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import app.connectivity.AppContextHolder;
import app.core.AesDecryptor;
import app.mdm.DeviceInfoStore;

import com.google.gson.Gson;
import com.melrizo.androidutils.App;
import com.melrizo.androidutils.data.remote.MdmUrlResolver;
import com.melrizo.androidutils.data.socket.ReconnectAction;

import communication.PlayerCommunication;

import comms.AppApiKey;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;
import io.socket.client.Ack;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import scheduling.SchedulerProvider;
import settings.prefs.ServerTypePrefs;

@RunWith(RobolectricTestRunner.class)
public class MdmControllerTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final Gson gson = new Gson();
    private final MockWebServer server = new MockWebServer();
    /**
     * Default zone captured at construction, so tearDown can undo what SET_TIMEZONE or other tests
     * change.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * First argument of every mdm[cmdResult] emit, in order; cmdExec reads the newest entry as the
     * reply to the command it just ran.
     */
    private final List<JSONObject> results = new ArrayList<>();
    /**
     * First argument of every mdm[presence] emit; the network-auth test reads the newest entry.
     */
    private final List<JSONObject> presence = new ArrayList<>();
    /**
     * Each scheduler is Schedulers.trampoline(), which runs scheduled work on the calling thread,
     * so results are recorded before run() returns.
     */
    private final AppContextHolder holder = new AppContextHolder(app, new SchedulerProvider() {
        public Scheduler io() { return Schedulers.trampoline(); }
        public Scheduler backgroundScheduler() { return Schedulers.trampoline(); }
        public Scheduler mainThread() { return Schedulers.trampoline(); }
    }, new DeviceInfoStore(new ServerTypePrefs(app), gson), new PlayerCommunication(app),
            new MdmUrlResolver(new ServerTypePrefs(app)), new MdmApiClients(new AppApiKey(app, new AesDecryptor(app))), gson);
    /**
     * The controller the holder wired up, so reportConnecting and the direct connect calls act on
     * this same instance.
     */
    private final MdmController controller = holder.socketClient;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        TimeZone.setDefault(zone);
        // Drops any socket a connect test opened, so it cannot keep retrying during later tests.
        controller.disconnect();
        System.clearProperty("melrizo.mdmUrl");
    }

    /** A socket that records the results the controller emits. */
    private void fakeSocket() {
        // Replaces the controller's socket with one that never opens a connection: emit only
        // records the two reply events and returns itself, as Emitter.emit does.
        controller.socket = new Socket(new Manager(), "/", null) {
            @Override
            public Emitter emit(String event, Object... args) {
                if (event.equals("mdm[cmdResult]")) results.add((JSONObject) args[0]);
                if (event.equals("mdm[presence]")) presence.add((JSONObject) args[0]);
                return this;
            }
        };
    }

    /** Sends one command as the server's cmdExec event and returns the result it reported. */
    private JSONObject cmdExec(String command, String value) throws Exception {
        // The id is c plus the number of results so far, e.g. c0 then c1, so each call in a test
        // gets a distinct id.
        JSONObject cmd = new JSONObject().put("cmdId", "c" + results.size()).put("command", command).put("value", value);
        // The payload is an object holding a cmds array with this one command; run() executes it
        // on this thread.
        new SocketCommandTask(controller, new Object[]{new JSONObject().put("cmds", new org.json.JSONArray().put(cmd))}, 0).run();
        JSONObject result = results.get(results.size() - 1);
        // The result echoes the command id as _id, which proves the newest result belongs to this
        // command.
        assertEquals(cmd.getString("cmdId"), result.getString("_id"));
        return result;
    }

    @Test
    public void addAndRemoveWifiChangeTheConfiguredNetworks() throws Exception {
        fakeSocket();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        String ap = "{\"wifi_ssid\":\"office\",\"wifi_security_type\":\"WPA\",\"hidden\":false,\"wifi_password\":\"secret\"}";
        // Status 2 is what each succeeding command reports in these tests.
        assertEquals(2, cmdExec("ADD_WIFI", ap).getInt("status"));
        List<String> ssids = new ArrayList<>();
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) ssids.add(c.SSID);
        // Configured SSIDs come back wrapped in double quotes, so the check is for the quoted
        // name.
        assertTrue(ssids.contains("\"office\""));

        // REMOVE_WIFI takes a JSON array of plain SSIDs and removes the quoted network added
        // above.
        assertEquals(2, cmdExec("REMOVE_WIFI", "[\"office\"]").getInt("status"));
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) assertFalse(c.SSID.equals("\"office\""));
    }

    @Test
    public void setTimezoneSetsTheDeviceTimeZone() throws Exception {
        fakeSocket();
        assertEquals(2, cmdExec("SET_TIMEZONE", "Asia/Tokyo").getInt("status"));
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
    }

    @Test
    public void installCommandsDownloadAndCommitAnInstallSession() throws Exception {
        fakeSocket();
        // Served in order: the first body answers INSTALL_APK, the 404 answers the first player
        // mirror, the last body the second mirror.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[]{'P', 'K', 3, 4})));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[]{'P', 'K', 3, 4})));
        assertEquals(2, cmdExec("INSTALL_APK", server.url("/app.apk").toString()).getInt("status"));

        // The player comes from the first mirror that answers; its auto-update flag goes to the player.
        String player = "{\"url\":{\"melrizo\":[\"" + server.url("/gone.apk") + "\",\"" + server.url("/player.apk")
                + "\"]},\"version\":\"5.1\",\"isDisableAutoUpdate\":true}";
        assertEquals(2, cmdExec("INSTALL_MELRIZO", player).getInt("status"));
        // takeRequest returns requests in arrival order, which shows the failing mirror was tried
        // before the one that answered.
        assertEquals("/app.apk", server.takeRequest().getPath());
        assertEquals("/gone.apk", server.takeRequest().getPath());
        assertEquals("/player.apk", server.takeRequest().getPath());
        boolean playerSession = false;
        // A session whose package name matches the player shows the downloaded player was handed
        // to the package installer.
        for (PackageInstaller.SessionInfo s : app.getPackageManager().getPackageInstaller().getAllSessions()) {
            playerSession |= "com.melrizo.playe2".equals(s.getAppPackageName());
        }
        assertTrue(playerSession);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The auto-update broadcast is expected to be the last one sent, so it is read from the
        // end of the list.
        Intent autoUpdate = sent.get(sent.size() - 1);
        assertEquals("com.melrizo.action.AUTO_UPDATE", autoUpdate.getAction());
        assertTrue(autoUpdate.getBooleanExtra("disableAutoUpdate", false));
    }

    @Test
    public void networkAuthStatusAndClearedProfileGoOverTheSocket() throws Exception {
        fakeSocket();
        cmdExec("SET_NETWORK_AUTH_CONFIG", "{\"v\":3,\"networkProfileId\":\"p1\",\"ssid\":\"Office\",\"connection\":\"ETHERNET\"}");
        // The presence update emitted for the config carries status, detail and the profile id.
        JSONObject status = presence.get(presence.size() - 1);
        assertEquals(List.of("device_not_provisioned", "Ethernet 802.1X not supported on this firmware", "p1"),
                List.of(status.get("networkAuthStatus"), status.get("networkAuthDetail"), status.get("networkProfileId")));
        // The clear request names no profile; the report still returns p1, the profile set by the
        // previous call, as cleared.
        cmdExec("SET_NETWORK_AUTH_CONFIG", "{\"v\":3,\"clear\":true,\"ssid\":\"Office\"}");
        assertEquals("p1", presence.get(presence.size() - 1).getString("clearedNetworkProfileId"));
    }

    @Test
    public void playerUpdateInstallsOnceTheOldPlayerIsGone() throws Exception {
        fakeSocket();
        // The old player is registered as installed, so the update must uninstall it first.
        PackageInfo old = new PackageInfo();
        old.packageName = "com.melrizo.playe2";
        shadowOf(app.getPackageManager()).installPackage(old);
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // Plays the system's uninstall, which ends 300 ms after the request.
        int[] sessionsAtRemoval = {-1};
        // Plays the system: waits until an uninstall status receiver exists, holds 300 ms, counts
        // install sessions, then removes the package. A count of 0 shows no install session was
        // opened while the old player was still present.
        Thread system = new Thread(() -> {
            try {
                while (shadowOf(installer).getLastUninstalledStatusReceiver("com.melrizo.playe2") == null) Thread.sleep(10);
                Thread.sleep(300);
                sessionsAtRemoval[0] = installer.getAllSessions().size();
                shadowOf(app.getPackageManager()).removePackage("com.melrizo.playe2");
            } catch (InterruptedException e) {
            }
        });
        system.start();
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[]{'P', 'K', 3, 4})));
        String player = "{\"url\":{\"melrizo\":[\"" + server.url("/player.apk") + "\"]},\"version\":\"5.2\"}";
        assertEquals(2, cmdExec("UPDATE_MELRIZO", player).getInt("status"));
        // Bounded wait, so a thread that never sees the uninstall request cannot hang the test.
        system.join(5000);
        assertEquals(0, sessionsAtRemoval[0]);
    }

    @Test
    public void deviceInfoRequestIsAnsweredThroughTheAck() throws Exception {
        Object[] answer = new Object[1];
        // Stores the first argument so the report can be read after run() returns.
        Ack ack = args -> answer[0] = args[0];
        // Here the payload is the bare command object followed by the ack, not a cmds array, and
        // the reply goes through the ack rather than an emit.
        new SocketCommandTask(controller, new Object[]{new JSONObject().put("command", "GET_DEVICE_INFO"), ack}, 2).run();
        JSONObject report = (JSONObject) answer[0];
        assertNotNull(report);
        assertTrue(report.getJSONObject("memory").getInt("ramTotal") >= 0);
        assertTrue(report.getJSONObject("displays").getInt("resolutionX") > 0);
        assertEquals(TimeZone.getDefault().getID(), report.getString("timezone_string"));
        assertTrue(report.has("firmwareVersion"));
    }

    @Test
    public void unknownOrFailingCommandsAreReportedAsErrors() throws Exception {
        fakeSocket();
        JSONObject unknown = cmdExec("FORMAT_DISK", "");
        // An unrecognised command still gets a result: status 3 with message ERROR.
        assertEquals(3, unknown.getInt("status"));
        assertEquals("ERROR", unknown.getString("message"));
        server.enqueue(new MockResponse().setResponseCode(404));
        assertEquals(3, cmdExec("INSTALL_APK", server.url("/missing.apk").toString()).getInt("status"));
        // An invalid zone ID is reported as a failure, not applied.
        assertEquals(3, cmdExec("SET_TIMEZONE", "Not/AZone").getInt("status"));
    }

    @Test
    public void twoConnectsMakeOneSocketWithItsListenersOnce() throws Exception {
        // Binding port 0 and closing the socket again yields a port nothing listens on, so the
        // connect attempt fails without reaching a server.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("melrizo.mdmUrl", "http://127.0.0.1:" + closed.getLocalPort() + "/api/");
        }
        // reportConnecting runs with a pending UUID set.
        holder.pendingUuid = "u1";
        holder.reportConnecting();
        Socket first = controller.socket;
        holder.reportConnecting();
        // The second call keeps the same socket, and one cmdExec listener shows the handlers were
        // attached once, not once per call.
        assertSame(first, controller.socket);
        assertEquals(1, first.listeners("cmdExec").size());
    }

    @Test
    public void aFailedConnectIsReopenedByTheWatchdogTick() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        controller.connect("http://127.0.0.1:" + port, controller.options.build(false));
        Socket first = controller.socket;
        // Up to 100 rounds of 50 ms, idling the main looper each round so callbacks posted there
        // run, until the failed connect sets the reconnecting flag.
        for (int i = 0; i < 100 && !controller.reconnecting; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(controller.reconnecting);
        // One watchdog tick on a reconnecting controller clears the flag and opens a new socket to
        // the same URL.
        new ReconnectAction(controller).invoke(1L);
        assertFalse(controller.reconnecting);
        assertNotSame(first, controller.socket);
        assertEquals("http://127.0.0.1:" + port, controller.url);
    }
}
