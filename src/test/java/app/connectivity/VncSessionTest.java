/*
 * Runs the remote-control session end to end under Robolectric, with a MockWebServer answering its
 * REST calls and a shadow InputManager recording every injected event. Setup passes the REST URL,
 * key pair and listening port through system properties, installs a Dagger injector so the consent
 * activity gets the same projection controller the session uses, activates the session for device
 * "u1" and plays a granted consent result. It then waits until the server session has a cloud
 * listener. The tests check the register and unregister calls, an RFB 3.8 handshake with VeNCrypt
 * Plain authentication against the access code, key mapping, audit reports, and shutdown when the
 * listener cannot be rebuilt.
 */
package app.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Looper;
import android.os.PowerManager;
import android.view.InputEvent;
import android.view.KeyEvent;

import app.mdm.RemoteRepositoryImpl;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.melrizo.androidutils.data.remote.MdmUrlResolver;
import com.melrizo.androidutils.data.remote.RemoteControlRepository;
import com.melrizo.androidutils.service.MediaProjectionController;
import com.melrizo.androidutils.ui.MediaProjectionRequestActivity;
import comms.AppApiKey;
import dagger.android.AndroidInjector;
import dagger.android.DaggerApplication;
import dagger.android.DaggerApplication_MembersInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import factories.DataSourceFactory;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import javax.inject.Provider;
import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManager;
import remote.RemoteModule;
import scheduling.AndroidSchedulerProvider;
import settings.prefs.ServerTypePrefs;

/** VNC remote control through the session, the REST stand-in (MockWebServer) and the native stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VncSessionTest.RecordingInputManager.class)
public class VncSessionTest {
    /** Records the input the session injects. */
    @Implements(InputManager.class)
    public static class RecordingInputManager extends ShadowInputManager {
        /**
         * Static because Robolectric creates the shadow itself. It is cleared in setup so each
         * test counts only its own events, and it is copy-on-write because server threads add
         * events while the test thread polls its size.
         */
        static final List<InputEvent> events = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected boolean injectInputEvent(InputEvent event, int mode) {
            // List.add always returns true here, so every injection is reported to the caller as
            // successful.
            return events.add(event);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer rest = new MockWebServer();
    private VncSession session;
    private int port;

    /** Remote control turned on: consent granted, the device registered, the server listening. */
    @Before
    public void activate() throws Exception {
        // Only paths containing "/register" get the registration body, whose accessPassword 4821
        // is the code the viewer test must send. "/api/remote-control/unregister" does not contain
        // that substring, so it gets "{}" like the audit and connection-ended calls.
        rest.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(!request.getPath().contains("/register") ? "{}"
                        : "{\"UUID\":\"u1\",\"cloudAddress\":\"cloud\",\"cloudPassword\":\"key\",\"accessPassword\":\"4821\"}");
            }
        });
        rest.start();
        System.setProperty("melrizo.appUrl", rest.url("/").toString());
        System.setProperty("melrizo.remoteControlKeyId", "rc-id");
        System.setProperty("melrizo.remoteControlSecretKey", "rc-secret");
        // Binding port 0 makes the OS pick a free port. The socket is closed at once so the
        // session can bind the same port, which the tests then connect to.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("vncsdk.port", String.valueOf(port));
        // The list outlives each test, so events from an earlier test would otherwise shift the
        // indexes read in the key test.
        RecordingInputManager.events.clear();
        MediaProjectionController projections = new MediaProjectionController(app, new AndroidSchedulerProvider());
        // The consent activity built below is injected through this factory. It receives the very
        // controller handed to the session, so the consent result reaches the session.
        AndroidInjector.Factory<?> factory = instance -> activity ->
                ((MediaProjectionRequestActivity) activity).setMediaProjectionController(projections);
        ImmutableMap<Class<?>, Provider<AndroidInjector.Factory<?>>> bindings =
                ImmutableMap.of(MediaProjectionRequestActivity.class, () -> factory);
        // Installs the dispatching injector into the application, which the activity's injection
        // goes through.
        DaggerApplication_MembersInjector.injectAndroidInjector((DaggerApplication) app,
                DispatchingAndroidInjector_Factory.newInstance(bindings, ImmutableMap.of()));
        Gson gson = new Gson();
        Provider<?> api = new DataSourceFactory(new RemoteModule(), () -> gson,
                () -> new MdmUrlResolver(new ServerTypePrefs(app)), HttpLoggingInterceptor::new);
        // Each call builds a new repository over a REST data source. That source comes from the
        // api provider above, whose URL resolver reads ServerTypePrefs.
        Provider<?> repository = () -> new RemoteRepositoryImpl((RemoteControlRepository)
                new DataSourceFactory(() -> gson, () -> new AppApiKey(null, null), api).get());
        session = (VncSession) new VncSessionFactory(() -> app, AndroidSchedulerProvider::new, repository,
                () -> projections, () -> new VncServerSession(app, app.getSystemService(PowerManager.class))).get();

        // Activation queues the consent activity start on the main looper, and idling runs it so
        // the started intent can be read next.
        session.activate("u1");
        shadowOf(Looper.getMainLooper()).idle();
        // Plays the system's consent dialog.
        Activity consent = Robolectric.buildActivity(MediaProjectionRequestActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Answers the activity's pending request with RESULT_OK and a Binder as the projection
        // extra, which is what lets the session go on to start its server.
        shadowOf(consent).receiveResult(shadowOf(consent).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder()));
        // Polls for up to 500 rounds of 10 ms, about five seconds, idling the main looper each
        // round so posted startup work runs. A timeout is not reported here; it shows up as later
        // failures.
        for (int i = 0; i < 500 && session.serverSession.cloudListener == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including the one that has already stopped the session itself.
        session.stop();
        rest.shutdown();
        System.clearProperty("melrizo.appUrl");
        System.clearProperty("melrizo.remoteControlKeyId");
        System.clearProperty("melrizo.remoteControlSecretKey");
    }

    @Test
    public void activeDeviceRegistersListensThenStopsAndUnregisters() throws Exception {
        // The first request is the registration made during setup. takeRequest returns null after
        // five seconds, so a missing call fails with a null pointer.
        RecordedRequest register = rest.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/remote-control/register", register.getRequestUrl().encodedPath());
        assertEquals("{\"UUID\":\"u1\"}", register.getBody().readUtf8());
        // A successful connect is the proof that the server is listening on the chosen port.
        new Socket("127.0.0.1", port).close();

        // Remote control turned off (AppService's teardown, the projection aside).
        session.stop();
        session.unregister("u1");
        // After stop the port must refuse connections. Any other outcome, including a successful
        // connect, fails the test.
        try {
            new Socket("127.0.0.1", port).close();
            fail("still listening");
        } catch (ConnectException expected) {
        }
        RecordedRequest unregister = rest.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/remote-control/unregister", unregister.getRequestUrl().encodedPath());
        assertEquals("{\"UUID\":\"u1\"}", unregister.getBody().readUtf8());
    }

    @Test
    public void viewerNeedsTheAccessCodeAndItsMappedKeysAreInjected() throws Exception {
        // RFB SecurityResult 1 means the check failed and 0 means it passed, so "0000" is refused
        // and the registered code 4821 is admitted.
        try (Socket wrong = new Socket("127.0.0.1", port)) {
            assertEquals(1, authenticate(wrong, "0000"));
        }
        try (Socket viewer = new Socket("127.0.0.1", port)) {
            assertEquals(0, authenticate(viewer, "4821"));
            DataInputStream in = new DataInputStream(viewer.getInputStream());
            // The single ClientInit byte is the shared flag; 1 lets other viewers stay connected.
            viewer.getOutputStream().write(1); // ClientInit, shared
            // ServerInit starts with a two-byte width, a two-byte height and a 16-byte pixel
            // format, then a four-byte name length. The next line uses that length to skip the
            // name.
            in.readFully(new byte[20]); // ServerInit: size and pixel format
            in.readFully(new byte[in.readInt()]);
            // A KeyEvent message is type 4, a down flag, two padding bytes and a four-byte keysym.
            // Keysym 0x61 must inject nothing, while 0xff50 must give both a Home down and a Home
            // up from this one down message.
            viewer.getOutputStream().write(new byte[] {4, 1, 0, 0, 0, 0, 0, 0x61}); // 'a' down: no Android key
            viewer.getOutputStream().write(new byte[] {4, 1, 0, 0, 0, 0, (byte) 0xff, 0x50}); // Home down
            // Waits up to about five seconds for the two expected events before the socket closes.
            for (int i = 0; i < 500 && RecordingInputManager.events.size() < 2; i++) {
                Thread.sleep(10);
            }
        }
        // Index 0 being Home down, together with the count of 2 asserted below, shows that the 'a'
        // message injected nothing.
        KeyEvent down = (KeyEvent) RecordingInputManager.events.get(0);
        KeyEvent up = (KeyEvent) RecordingInputManager.events.get(1);
        assertEquals(Arrays.asList(2, KeyEvent.KEYCODE_HOME, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME, KeyEvent.ACTION_UP),
                Arrays.asList(RecordingInputManager.events.size(), down.getKeyCode(), down.getAction(), up.getKeyCode(),
                        up.getAction()));
        // The viewer's admission and leaving are audited, and its leaving is reported with its address.
        rest.takeRequest(5, TimeUnit.SECONDS);
        // The request discarded just above is the setup registration. The next three are the
        // viewer's reports, and the refused "0000" attempt must not have produced one ahead of
        // them.
        List<String> sent = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            RecordedRequest r = rest.takeRequest(5, TimeUnit.SECONDS);
            sent.add(r.getRequestUrl().encodedPath() + " " + r.getBody().readUtf8());
        }
        String audit = "/api/remote-control/audit {\"UUID\":\"u1\",\"event\":\"viewer_%s\",\"cloudAddress\":\"cloud\"}";
        assertEquals(String.format(audit, "admitted"), sent.remove(0));
        // Compared as sets because the "left" audit and the connection-ended report may arrive in
        // either order; only the admission must come first.
        assertEquals(new HashSet<>(Arrays.asList(String.format(audit, "left"),
                "/api/remote-control/connection-ended {\"UUID\":\"u1\",\"connectAddress\":\"127.0.0.1\"}")), new HashSet<>(sent));
    }

    /** RFB 3.8 with VeNCrypt (19) / Plain (256) and the given password; returns the SecurityResult. */
    private static int authenticate(Socket socket, String password) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // Reads the server's 12-byte ProtocolVersion string and answers with version 3.8.
        in.readFully(new byte[12]);
        out.write("RFB 003.008\n".getBytes(StandardCharsets.US_ASCII));
        in.readFully(new byte[2]); // one security type: VeNCrypt
        // Picks security type 19 (VeNCrypt), then sends VeNCrypt version 0.2.
        out.write(new byte[] {19, 0, 2});
        // The eight bytes are the server's two-byte VeNCrypt version, an acceptance byte, a
        // subtype count of one and the four-byte subtype.
        in.readFully(new byte[8]); // version accepted, one subtype: Plain
        out.writeInt(256);
        // Plain sends the username length and the password length as four-byte integers, then both
        // strings. The username here is "me", so its length is 2.
        out.writeInt(2);
        out.writeInt(password.length());
        // writeBytes keeps only the low byte of each char, which is exact for ASCII codes such as
        // 4821.
        out.writeBytes("me" + password);
        // Reads the four-byte SecurityResult: 0 for accepted, 1 for refused.
        return in.readInt();
    }

    @Test
    public void aListenerThatCannotBeMadeAgainShutsTheServerDown() throws Exception {
        // Holds a loopback port open for the whole wait, so a listener aimed at it cannot bind.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("vncsdk.port", String.valueOf(taken.getLocalPort()));
            // Runs the server action directly after the port property has been pointed at the
            // taken port.
            new VncServerAction(session.serverSession, 2).run();
            // Polls for up to about five seconds until the server reference clears. Both asserts
            // below then require the server and its cloud listener to be gone.
            for (int i = 0; i < 500 && session.serverSession.server != null; i++) {
                Thread.sleep(10);
            }
        }
        assertNull(session.serverSession.cloudListener);
        assertNull(session.serverSession.server);
    }
}
