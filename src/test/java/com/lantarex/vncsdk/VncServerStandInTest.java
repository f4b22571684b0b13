/*
 * Drives the vncsdk Server and CloudListener in the order the app does: logger, library init, a
 * virtual display, the callbacks, then the listener. The test then talks to them over a loopback
 * TCP socket as a minimal RFB 3.8 viewer. Session implements every callback interface and appends
 * one line per call to a shared list. The whole list is compared at the end, so both which
 * callbacks fired and their order are checked. A viewer with a wrong password must be refused
 * before a second viewer with the right one gets the framebuffer and sends key and pointer input.
 */
package com.lantarex.vncsdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stand-in native library (stubs/vncsdk) driven as the program drives it, with a tiny RFB 3.8 viewer. */
@RunWith(RobolectricTestRunner.class)
public class VncServerStandInTest {
    /**
     * A copy-on-write list lets the test thread stream and copy it while callbacks keep adding to
     * it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /** Records the callbacks, as the program's VncServerSession receives them. */
    private class Session implements Server.SecurityCallback, Server.ConnectionCallback,
            Server.InputEventsCallback, AnnotationManager.Callback, CloudListener.Callback {
        public boolean isUserNameRequired(Server s, Connection c) { return false; }
        public boolean isPasswordRequired(Server s, Connection c) { return true; }
        /**
         * Only 4821 yields full permissions; any other password returns null, and the first viewer
         * then sees SecurityResult 1 and a failure reason.
         */
        public Iterable<Server.Permissions> authenticateUser(Server s, Connection c, String user, String password) {
            events.add("auth " + password);
            return password.equals("4821") ? EnumSet.of(Server.Permissions.PERM_ALL) : null;
        }
        public boolean verifyPeer(Server s, Connection c, String digest, ImmutableDataBuffer chain) { return true; }
        public void connectionStarted(Server s, Connection c) { events.add("started " + s.getPeerAddress(c)); }
        public void connectionEnded(Server s, Connection c) { events.add("ended"); }
        /**
         * Returns the result of add, which for a list is always true.
         */
        public boolean pointerEventCallback(Server s, int x, int y, int mask, boolean updateOnly) {
            return events.add("pointer " + x + "," + y + " " + mask);
        }
        public boolean keyEventCallback(Server s, int keysym, boolean down) { return events.add("key " + keysym + " " + down); }
        public void availabilityChanged(AnnotationManager m, boolean available) { }
        public boolean filterConnection(CloudListener l, String peer) { return events.add("filter " + peer); }
        public void listeningFailed(CloudListener l, String error, int retryDelay) { events.add("failed " + error); }
        public void listeningStatusChanged(CloudListener l, CloudListener.Status status) { events.add(status.name()); }
    }

    @Test
    public void viewerPasswordGoesToSecurityCallbackAndItsInputToInputCallback() throws Exception {
        Logger.createAndroidLogger();
        Library.init(Library.EventLoopType.ANDROID);
        Context context = RuntimeEnvironment.getApplication();
        // A 64x48 display; these sizes come back in ServerInit and fix the length of the raw
        // rectangle read below.
        VirtualDisplay display = context.getSystemService(DisplayManager.class)
                .createVirtualDisplay("ScreenCapture", 64, 48, 160, null, 0);
        Session session = new Session();
        Server server = new Server(context, display);
        server.setFriendlyName("tv");
        server.setSecurityCallback(session);
        server.setConnectionCallback(session);
        server.setInputEventsCallback(session);
        server.getAnnotationManager().setCallback(session);
        // Port 0 picks a free port, which is closed again before the listener binds it; it is
        // passed on through the vncsdk.port property and read back below.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("vncsdk.port", String.valueOf(free.getLocalPort()));
        }
        CloudListener listener = new CloudListener("cloud-address", "cloud-password", server.getConnectionHandler(), session);
        int port = Integer.parseInt(System.getProperty("vncsdk.port"));

        try (Socket wrong = new Socket("127.0.0.1", port)) {
            DataInputStream in = new DataInputStream(wrong.getInputStream());
            // A failed SecurityResult is followed by a length-prefixed reason string.
            assertEquals(1, authenticate(in, new DataOutputStream(wrong.getOutputStream()), "0000"));
            byte[] reason = new byte[in.readInt()];
            in.readFully(reason);
            assertEquals("Authentication failed", new String(reason, StandardCharsets.US_ASCII));
        }
        Socket viewer = new Socket("127.0.0.1", port);
        DataInputStream in = new DataInputStream(viewer.getInputStream());
        DataOutputStream out = new DataOutputStream(viewer.getOutputStream());
        assertEquals(0, authenticate(in, out, "4821"));
        // The server answers ClientInit with ServerInit: width, height, a 16-byte pixel format,
        // then the length-prefixed name set by setFriendlyName.
        out.write(1); // ClientInit, shared
        assertEquals(Arrays.asList(64, 48), Arrays.asList(in.readUnsignedShort(), in.readUnsignedShort()));
        in.readFully(new byte[16]); // pixel format
        byte[] name = new byte[in.readInt()];
        in.readFully(name);
        assertEquals("tv", new String(name, StandardCharsets.UTF_8));
        out.write(new byte[] {3, 0, 0, 0, 0, 0, 0, 64, 0, 48}); // FramebufferUpdateRequest, full
        // 16 bytes of update and rectangle headers plus 64 x 48 pixels at 4 bytes each, 12,304
        // bytes in all.
        in.readFully(new byte[16 + 64 * 48 * 4]); // one raw rectangle
        out.write(new byte[] {4, 1, 0, 0, 0, 0, (byte) 0xff, 0x50}); // KeyEvent Home down
        out.write(new byte[] {5, 1, 0, 10, 0, 20}); // PointerEvent
        out.flush();
        // Waits up to 5 s in 10 ms steps; the pointer event is written last, so its arrival means
        // all input has reached the callbacks.
        for (int i = 0; i < 500 && events.stream().noneMatch(e -> e.startsWith("pointer")); i++) {
            Thread.sleep(10);
        }
        listener.destroy();
        server.destroy(); // drops the viewer; its connectionEnded comes first
        viewer.close();
        // Each connection shows filter then auth, so filterConnection runs before the security
        // callback; STATUS_ONLINE, from listeningStatusChanged, comes before both.
        assertEquals(Arrays.asList("STATUS_ONLINE", "filter 127.0.0.1", "auth 0000", "filter 127.0.0.1", "auth 4821",
                "started 127.0.0.1", "key 65360 true", "pointer 10,20 1", "ended"), new ArrayList<>(events));
    }

    /** Version, VeNCrypt (19) with Plain (256), user name and password; returns the SecurityResult. */
    private static int authenticate(DataInputStream in, DataOutputStream out, String password) throws Exception {
        // Reads the 12-byte version string and echoes it back unchanged.
        byte[] version = new byte[12];
        in.readFully(version);
        assertEquals("RFB 003.008\n", new String(version, StandardCharsets.US_ASCII));
        out.write(version);
        assertEquals(Arrays.asList(1, 19), Arrays.asList(in.read(), in.read()));
        // Picks type 19, then sends the VeNCrypt version the server is expected to accept.
        out.write(new byte[] {19, 0, 2});
        assertEquals(Arrays.asList(0, 2, 0, 1, 256), Arrays.asList(in.read(), in.read(), in.read(), in.read(), in.readInt()));
        out.writeInt(256);
        // Plain sends the user length, the password length, then both strings back to back; the
        // user is always the 2-byte name me.
        out.writeInt(2);
        out.writeInt(password.length());
        out.writeBytes("me" + password);
        return in.readInt();
    }
}
