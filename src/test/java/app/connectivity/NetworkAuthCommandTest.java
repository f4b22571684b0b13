/*
 * Tests NetworkAuthCommand, which parses a JSON network-auth envelope, installs a Wi-Fi enterprise
 * profile through WifiManager and hands the result to a RotationManager that watches whether the
 * device connects. The anonymous AppContextHolder records the status at each emitCapabilities
 * call, so a test reads the last reported status from reports. The computation scheduler is
 * swapped for a TestScheduler, so the rotation checks run only as the clock is advanced or
 * triggered, and connection state is faked with Robolectric's WifiInfo shadow. A profile that
 * connects is kept, a rotation that never connects is rolled back to the earlier payload, a first
 * install that never connects is dropped, and malformed envelopes are refused without configuring
 * anything.
 */
package app.connectivity;

import app.mdm.DeviceInfoStore;
import app.mdm2.MdmApiClients;
import com.google.gson.Gson;
import com.melrizo.androidutils.App;
import com.melrizo.androidutils.data.remote.MdmUrlResolver;
import comms.AppApiKey;
import communication.PlayerCommunication;
import scheduling.AndroidSchedulerProvider;
import settings.prefs.ServerTypePrefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.melrizo.androidutils.provisioning.rotation.RotationManager;
import com.melrizo.androidutils.provisioning.rotation.RotationSnapshot;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Triple;
import kotlin.Unit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkAuthCommandTest {
    /**
     * One virtual clock serves the watchdog for every test; the handler installed in setUp returns
     * it for each computation scheduler request.
     */
    private final TestScheduler clock = new TestScheduler();
    private final List<String> reports = new ArrayList<>();
    private Application app;
    private WifiManager wifi;
    private AppContextHolder holder;

    @Before
    public void setUp() {
        // The rotation watchdog polls on the computation scheduler: give it a virtual clock.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ServerTypePrefs prefs = new ServerTypePrefs(app);
        // emitCapabilities is replaced so a call records the current status instead of sending
        // anything, which makes the reporting order observable.
        holder = new AppContextHolder((App) app, new AndroidSchedulerProvider(), new DeviceInfoStore(prefs, new Gson()),
                new PlayerCommunication(app), new MdmUrlResolver(prefs), new MdmApiClients(new AppApiKey(null, null)), new Gson()) {
            @Override
            public void emitCapabilities() {
                reports.add(getNetworkAuthStatus());
            }
        };
    }

    @After
    public void tearDown() {
        // Removes the computation hook so other test classes get real schedulers again.
        RxJavaPlugins.reset();
    }

    /**
     * The identity and the "p-" profile id both carry the user, so later checks can tell alice's
     * payload from bob's.
     */
    private static String peap(String user) throws Exception {
        JSONObject eap = new JSONObject().put("authentication", "PEAP").put("identity", user).put("peapPassword", "pw")
                .put("domainSuffixMatch", "radius.example");
        return new JSONObject().put("v", 3).put("networkProfileId", "p-" + user).put("connection", "WIFI")
                .put("ssid", "Office").put("eapProfile", eap).toString();
    }

    /**
     * call returns 2 for accepted and refused envelopes alike; outcomes show up only through
     * reports and the holder's status and detail.
     */
    private Object run(String json) {
        return new NetworkAuthCommand(json, holder).call();
    }

    private WifiEnterpriseConfig officeConfig() {
        List<WifiConfiguration> nets = wifi.getConfiguredNetworks();
        // Exactly one network must be configured, so applying a second profile for the same SSID
        // replaces the first instead of adding one.
        assertEquals(1, nets.size());
        assertEquals("\"Office\"", nets.get(0).SSID);
        return nets.get(0).enterpriseConfig;
    }

    /**
     * A COMPLETED supplicant state with the given SSID stands for a finished connection;
     * "Elsewhere" makes the profile's own SSID look unreachable.
     */
    private void connect(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
    }

    @Test
    public void peapProfileIsAppliedAndReportedOkOnceConnected() throws Exception {
        assertEquals(2, run(peap("alice")));
        WifiEnterpriseConfig cfg = officeConfig();
        assertEquals(WifiEnterpriseConfig.Eap.PEAP, cfg.getEapMethod());
        // The envelope names no inner method, yet PEAP is configured with MSCHAPV2.
        assertEquals(WifiEnterpriseConfig.Phase2.MSCHAPV2, cfg.getPhase2Method());
        assertEquals("alice", cfg.getIdentity());
        assertEquals("radius.example", cfg.getDomainSuffixMatch());
        // The snapshot is stored as a first install right after applying, before any connection
        // exists.
        assertEquals(RotationSnapshot.Transition.FIRST_INSTALL, holder.getSnapshotStore().load("Office").getTransition());

        connect("Office");
        // Five virtual seconds after the connection the watchdog settles the first install and
        // reports "ok".
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        assertEquals(RotationManager.Resolution.FIRST_INSTALL, holder.getRotationManager().lastResolution("Office"));
        assertEquals("ok", holder.getNetworkAuthStatus());
        assertEquals("p-alice", holder.getNetworkProfileId());
        assertEquals("ok", reports.get(reports.size() - 1));
        // The last transition is also persisted in the "mdm_service" preferences.
        assertEquals("firstInstall", app.getSharedPreferences("mdm_service", 0).getString("transition", null));
    }

    @Test
    public void rotationThatNeverConnectsIsRolledBackAfterSixtySeconds() throws Exception {
        run(peap("alice"));
        connect("Office");
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        // Alice's profile is settled as connected; moving to another SSID then keeps bob's
        // rotation from ever connecting.
        connect("Elsewhere");

        run(peap("bob"));
        assertEquals("bob", officeConfig().getIdentity());
        assertEquals(RotationSnapshot.Transition.ROTATED, holder.getSnapshotStore().load("Office").getTransition());
        // At 55 s the rotation is still pending: bob's identity stays and the status reads
        // "unknown".
        clock.advanceTimeBy(55, TimeUnit.SECONDS);
        assertEquals("bob", officeConfig().getIdentity());
        assertEquals("unknown", holder.getNetworkAuthStatus());

        // Reaching 60 s rolls back: alice's identity returns, the stored payload is her exact
        // envelope string and the escrow entry is cleared.
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        assertEquals("alice", officeConfig().getIdentity());
        assertEquals(RotationManager.Resolution.ROLLED_BACK, holder.getRotationManager().lastResolution("Office"));
        assertEquals(peap("alice"), holder.getSnapshotStore().load("Office").getPayloadJson());
        assertNull(holder.getSnapshotStore().loadEscrow("Office"));
        assertEquals("ok", reports.get(reports.size() - 1));
        assertEquals("rolledBack", app.getSharedPreferences("mdm_service", 0).getString("transition", null));
    }

    @Test
    public void firstInstallThatNeverConnectsIsDroppedAndReportedNoResponse() throws Exception {
        run(peap("alice"));
        // With no connection at all, 60 s ends the first install: the snapshot is removed and
        // "no_response" is reported.
        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        assertEquals(RotationManager.Resolution.FIRST_INSTALL_FAILED, holder.getRotationManager().lastResolution("Office"));
        assertNull(holder.getSnapshotStore().load("Office"));
        assertEquals("no_response", reports.get(reports.size() - 1));
    }

    @Test
    public void aStatusProbeThatThrowsAtTheOutcomeLogStillCommits() {
        int[] calls = {0};
        // The manager is built directly with a Wi-Fi state that always reads Office as COMPLETED
        // and a status probe that succeeds on its first call and throws on every later one.
        RotationManager manager = new RotationManager(() -> new RotationManager.WifiState("Office", "COMPLETED"), () -> {
            if (calls[0]++ > 0) throw new IllegalStateException("probe");
            return new Triple<String, String, String>(null, null, null);
        }, holder.getSnapshotStore(), payload -> Unit.INSTANCE);
        manager.onApplied("Office", RotationSnapshot.Transition.FIRST_INSTALL);
        // triggerActions runs only work due at the current virtual time; the resolution is checked
        // after that, with the second probe call throwing.
        clock.triggerActions();
        assertEquals(RotationManager.Resolution.FIRST_INSTALL, manager.lastResolution("Office"));
    }

    @Test
    public void malformedEnvelopesAreRefusedWithAnError() throws Exception {
        // Each row holds an envelope, the single status it must report and the prefix of the
        // detail text.
        String[][] cases = {
            {"not json", "unknown", "Handler exception"},
            {"{\"v\":2,\"ssid\":\"Office\"}", "unknown", "Unknown command version v=2"},
            {"{\"v\":3,\"ssid\":\"Office\",\"connection\":\"ETHERNET\"}", "device_not_provisioned", "Ethernet"},
            {"{\"v\":3,\"ssid\":\"Office\"}", "device_not_provisioned", "Missing eapProfile"},
            {"{\"v\":3,\"ssid\":\"Office\",\"eapProfile\":{\"authentication\":\"LEAP\"}}", "unknown", "Unknown authentication type: LEAP"},
            {"{\"v\":3,\"ssid\":\"Office\",\"eapProfile\":{\"authentication\":\"EAP-TLS\"}}", "device_not_provisioned", "DPM not available"},
        };
        for (String[] c : cases) {
            // Cleared per row so each envelope must produce exactly one report.
            reports.clear();
            assertEquals(2, run(c[0]));
            assertEquals(c[0], List.of(c[1]), reports);
            assertEquals(c[0], true, holder.getNetworkAuthDetail().startsWith(c[2]));
        }
        // None of the refused envelopes left a configured network behind.
        assertEquals(0, wifi.getConfiguredNetworks().size());
    }
}
