package app.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.melrizo.androidutils.data.entity.DeviceInfo;
import com.melrizo.androidutils.data.entity.PlacementResult;
import com.melrizo.androidutils.data.entity.SecureLinkPlacementKt;
import com.melrizo.androidutils.data.remote.ApiSecure;
import com.melrizo.androidutils.data.remote.MdmApi;
import com.melrizo.androidutils.service.Transport;
import com.wireguard.android.backend.StandInBackend;
import com.wireguard.crypto.KeyPair;

import components.Container;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import settings.prefs.ServerTypePrefs;

@RunWith(RobolectricTestRunner.class)
public class SecureLinkControllerTest {
    private final MockWebServer server = new MockWebServer();
    private final TestScheduler clock = new TestScheduler();
    /** Answers to securelink/provision; when empty, a config in the region asked for (default "eu"). */
    private final Queue<MockResponse> provisionAnswers = new ArrayDeque<>();
    /**
     * Blocking queues because MockWebServer dispatches on its own threads; take() waits until the
     * request has arrived.
     */
    private final BlockingQueue<RecordedRequest> provisions = new LinkedBlockingQueue<>();
    private final BlockingQueue<RecordedRequest> others = new LinkedBlockingQueue<>();
    /**
     * A fresh server key per test, returned as serverPubKey in each default provision answer.
     */
    private final String serverKey = new KeyPair().getPublicKey().toBase64();
    private SecureLinkController link;
    /** The relay's far end: echoes every frame. */
    private final BlockingQueue<ByteString> relayed = new LinkedBlockingQueue<>();
    private final WebSocketListener relayEnd = new WebSocketListener() {
        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            relayed.add(bytes);
            webSocket.send(bytes);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers a close handshake with the same code so the relay's socket closes cleanly
            // when it is stopped.
            webSocket.close(code, null);
        }
    };

    @Before
    public void setUp() throws Exception {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
        // The backend factory is static, so every controller built after this line starts tunnels
        // on StandInBackend.
        SecureLinkController.backendFactory = StandInBackend::new;
        // A null prepare result means VpnService.prepare needs no user consent, so the tunnel can
        // start.
        ShadowVpnService.setPrepareResult(null);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!request.getPath().startsWith("/api/securelink/provision")) {
                    others.add(request);
                    return request.getPath().equals("/relay") ? new MockResponse().withWebSocketUpgrade(relayEnd) : new MockResponse().setBody("{}");
                }
                provisions.add(request);
                MockResponse answer = provisionAnswers.poll();
                // The body is cloned before reading the region so the recorded request keeps its
                // body for the test to read later.
                Object region = new Gson().fromJson(request.getBody().clone().readUtf8(), Map.class).getOrDefault("region", "eu");
                return answer != null ? answer : new MockResponse().setBody("{\"vpnIp\":\"10.66.0.7\",\"endpoint\":\"127.0.0.1:51820\","
                        + "\"serverPubKey\":\"" + serverKey + "\",\"region\":\"" + region + "\"}");
            }
        });
        server.start();
        MdmApi api = new Retrofit.Builder().baseUrl(server.url("/api/")).addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build().create(MdmApi.class);
        Context app = RuntimeEnvironment.getApplication();
        // The signer yields "signed <Name> <UUID>", so the Signature parameter shows which
        // operation was signed, for example "signed securelink/provision dev-1".
        link = new SecureLinkController(app, new ServerTypePrefs(app), api,
                () -> params -> new ApiSecure("key-1", "signed " + params.get("Name") + " " + params.get("UUID"), 1234L));
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("wireguard.standin.silent");
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
        // The relay holds a local UDP port and a WebSocket, so it is stopped before the server
        // shuts down.
        if (link.relay != null) {
            link.relay.stop();
        }
        server.shutdown();
    }

    private static DeviceInfo device(boolean secureLink) {
        return new Gson().fromJson("{\"uuid\":\"dev-1\",\"feature\":{\"secureLink\":" + secureLink + "}}", DeviceInfo.class);
    }

    @Test
    public void turnedOnItProvisionsSignedStartsTheTunnelAndReportsConnected_turnedOffItDeprovisions() throws Exception {
        // The second argument is false here; the refused-provisioning test shows true triggers an
        // immediate retry after a refusal.
        link.apply(device(true), false);

        RecordedRequest provision = provisions.take();
        assertEquals("signed securelink/provision dev-1", provision.getRequestUrl().queryParameter("Signature"));
        assertEquals("key-1", provision.getRequestUrl().queryParameter("AccessKeyId"));
        assertEquals(link.publicKey, new Gson().fromJson(provision.getBody().readUtf8(), Map.class).get("publicKey"));
        assertEquals("10.66.0.7", link.config.getVpnIp());
        Container tunnel = link.tunnel;
        // A freshly started tunnel reports a handshake age of 0; after deprovisioning the same
        // object reports -1.
        assertEquals(0L, (long) tunnel.handshakeAgeSeconds());

        // Five virtual seconds bring the first status report, which says connected.
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        RecordedRequest status = others.take();
        assertTrue(status.getPath().startsWith("/api/securelink/status?"));
        assertTrue(status.getBody().readUtf8().contains("\"status\":\"connected\""));
        assertEquals("connected", link.vpnStatus);
        assertNull(link.adbWatchdog);

        link.apply(device(false), false);
        RecordedRequest deprovision = others.take();
        assertEquals("signed securelink/deprovision dev-1", deprovision.getRequestUrl().queryParameter("Signature"));
        assertFalse(link.vpnActive);
        assertNull(link.tunnel);
        assertEquals(-1L, (long) tunnel.handshakeAgeSeconds());
    }

    @Test
    public void aStaleHandshakeRestartsTwiceThenReprovisionsThenBacksOff() throws Exception {
        System.setProperty("wireguard.standin.silent", "true");
        link.apply(device(true), false);
        provisions.take();

        // Rounds 1 and 2, at 60 s and 120 s, each restart the tunnel without provisioning.
        for (int round = 1; round <= 2; round++) {
            Container before = link.tunnel;
            clock.advanceTimeBy(60, TimeUnit.SECONDS);
            assertNotSame("round " + round + " restarts the tunnel", before, link.tunnel);
            assertTrue(provisions.isEmpty());
        }
        // Round 3, at 180 s, reprovisions instead of restarting.
        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        provisions.take();
        assertEquals(3, link.backoff.round);

        Container before = link.tunnel;
        // The next stale check raises the backoff level to 1 and resets the round to 0; one more
        // 60 s on the Rx clock still leaves the tunnel untouched.
        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        assertEquals(1, link.backoff.backoffLevel);
        assertEquals(0, link.backoff.round);
        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        assertSame("paused for 60 s", before, link.tunnel);

        // The pause ends only once the system's elapsed clock also moves 60 s, so it is measured
        // on that clock rather than on the Rx one; then round 1 restarts the tunnel.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        assertNotSame("round 1 again", before, link.tunnel);
        assertTrue(provisions.isEmpty());
    }

    @Test
    public void withARelayRound3SwitchesToTcpAndTheRelayCarriesTheTunnelsDatagrams() throws Exception {
        System.setProperty("wireguard.standin.silent", "true");
        link.apply(device(true), false);
        provisions.take();
        // The relay URL is written to preferences after provisioning, with the http prefix turned
        // into ws; by round 3 at 180 s the link switches to TCP instead of reprovisioning.
        link.localStore.prefs.edit().putString("VPN_RELAY_URL", server.url("/relay").toString().replace("http", "ws")).apply();
        clock.advanceTimeBy(180, TimeUnit.SECONDS);

        assertEquals(Transport.TCP, link.transportState.transport);
        assertTrue(provisions.isEmpty());
        RecordedRequest upgrade = others.poll(10, TimeUnit.SECONDS);
        // Status reports and other requests may arrive first, so the loop skips them until the
        // /relay upgrade arrives.
        while (!upgrade.getPath().equals("/relay")) {
            upgrade = others.poll(10, TimeUnit.SECONDS);
        }
        assertEquals("signed WG_RELAY dev-1", upgrade.getHeader("X-Wg-Signature"));
        assertEquals("dev-1", upgrade.getHeader("X-Wg-Uuid"));
        // The datagram is sent to the relay's local UDP port up to 50 times, 200 ms apart, because
        // the relay may not be connected yet; the echo coming back proves both directions.
        try (DatagramSocket tunnelSide = new DatagramSocket()) {
            tunnelSide.setSoTimeout(10000);
            byte[] datagram = {1, 2, 3};
            DatagramPacket packet = new DatagramPacket(datagram, 3, InetAddress.getLoopbackAddress(), link.relay.port());
            ByteString arrived = null;
            for (int i = 0; i < 50 && arrived == null; i++) {
                tunnelSide.send(packet);
                arrived = relayed.poll(200, TimeUnit.MILLISECONDS);
            }
            assertEquals(ByteString.of(datagram), arrived);
            DatagramPacket back = new DatagramPacket(new byte[16], 16);
            tunnelSide.receive(back);
            assertEquals(ByteString.of(datagram), ByteString.of(back.getData(), 0, back.getLength()));
        }
    }

    @Test
    public void refusedProvisioningRetriesAtOnceOnPairingElseInAnHour_otherErrorsAfterRetryAfter() throws Exception {
        // Two 403 answers are queued: one for the first apply and one for the apply made while
        // pairing, which provisions again at once.
        provisionAnswers.add(new MockResponse().setResponseCode(403));
        provisionAnswers.add(new MockResponse().setResponseCode(403));
        link.apply(device(true), false);
        provisions.take();

        link.apply(device(true), true);
        provisions.take();
        // After the refusal while pairing, nothing is sent for 3599 s; the retry comes at 3600 s.
        clock.advanceTimeBy(3599, TimeUnit.SECONDS);
        assertTrue(provisions.isEmpty());

        // That retry gets 503 with a space-padded Retry-After of 120, so the next attempt comes at
        // exactly 120 s, not 119.
        provisionAnswers.add(new MockResponse().setResponseCode(503).setHeader("Retry-After", " 120 "));
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        provisions.take();
        clock.advanceTimeBy(119, TimeUnit.SECONDS);
        assertTrue(provisions.isEmpty());
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        provisions.take();
        // With the queue empty the default answer is used, and its region is the default "eu".
        assertEquals("eu", link.config.getRegion());
    }

    @Test
    public void aPlacementMovesTheLinkToTheRegion_orAnswersWhyNot() throws Exception {
        // Before the link is active a placement is answered "inactive"; once active, the current
        // region gives "already_in_region" and a non-object body gives "error".
        assertEquals("inactive", link.place("{\"region\":\"us\"}").blockingGet().getOutcome());
        link.apply(device(true), false);
        provisions.take();
        assertEquals("already_in_region", link.place("{\"region\":\"eu\",\"rev\":2}").blockingGet().getOutcome());
        assertEquals("error", link.place("[1]").blockingGet().getOutcome());

        // The move reprovisions in "us", a second placement meanwhile is "busy", and the move
        // answers only after the 5 s check confirms a handshake; the pending callback is then
        // cleared.
        TestObserver<PlacementResult> move = link.place("{\"region\":\"us\",\"rev\":3}").test();
        assertTrue(provisions.take().getBody().readUtf8().contains("\"region\":\"us\""));
        assertEquals("busy", link.place("{\"region\":\"us\"}").blockingGet().getOutcome());
        move.assertNoValues();
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        assertEquals("{\"outcome\":\"moved\",\"region\":\"us\",\"vpnIp\":\"10.66.0.7\",\"handshake\":true}",
                SecureLinkPlacementKt.placementResultJson(move.values().get(0)));
        assertNull(link.placementCallback);
    }
}
