package app.connectivity;

import android.content.Context;
import android.hardware.display.VirtualDisplay;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MotionEvent;

import app.core.InputInjector;
import app.logging.EventLogger;

import com.lantarex.vncsdk.AnnotationManager;
import com.lantarex.vncsdk.CloudListener;
import com.lantarex.vncsdk.Connection;
import com.lantarex.vncsdk.DataStore;
import com.lantarex.vncsdk.ImmutableDataBuffer;
import com.lantarex.vncsdk.Library;
import com.lantarex.vncsdk.Logger;
import com.lantarex.vncsdk.Server;
import com.melrizo.androidutils.data.entity.VNCData;
import com.melrizo.androidutils.service.KeysymToKeycodeMap;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import java.io.File;
import java.util.EnumSet;
import java.util.Map;

/**
 * The VNC server: the SDK runs on this session's own looper thread. A viewer that gives the current
 * access code gets full control; its keys (X11 keysyms) and button-1 pointer input are injected.
 */
public final class VncServerSession implements Server.SecurityCallback, Server.ConnectionCallback,
        Server.InputEventsCallback, AnnotationManager.Callback, CloudListener.Callback {
    /** X11 keysym → Android key code; other keysyms are dropped. */
    public static final Map<Integer, Integer> KEYSYM_TO_KEYCODE = new KeysymToKeycodeMap();

    public final Context context;
    public final Object lock = new Object();
    /** Keeps the screen on while a viewer is connected. */
    public final PowerManager.WakeLock wakeLock;
    public final InputInjector injector;
    public volatile Handler handler;
    /** The SDK is initialised and its loop runs. */
    public volatile boolean listening;
    public volatile Server server;
    public volatile CloudListener cloudListener;
    public volatile VNCData vncData;
    public VncSession controller;
    public Thread thread;
    private boolean pointerDown;

    public VncServerSession(Context context, PowerManager powerManager) {
        this.context = context;
        this.wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "melrizo:vnc");
        this.injector = new InputInjector(context);
    }

    /** Starts the SDK's thread once, then serves data on display: the server is made and the listener follows. */
    public final void start(VNCData data, VirtualDisplay display) {
        if (thread == null) {
            String dataStorePath = new File(context.getFilesDir(), "dataStore").getAbsolutePath();
            thread = new Thread(() -> runInitLoop(dataStorePath), "VncServerSession");
            thread.start();
            // Until the SDK is ready, or its initialisation failed and the thread ends.
            synchronized (lock) {
                while (!listening && thread.isAlive()) {
                    try {
                        lock.wait(100L);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        if (listening) {
            vncData = data;
            // The display is posted before the listener, so the server exists when it is made.
            handler.post(() -> attachDisplay(display));
            new VncServerAction(this, 2).run();
        }
    }

    /**
     * Runs on its own thread and blocks in Looper.loop() until that looper quits.
     */
    private void runInitLoop(String dataStorePath) {
        VncServerSession sessionState = this;
        try {
            // Must come before new Handler(), which binds to the current thread's looper and
            // throws if there is none.
            Looper.prepare();
            sessionState.handler = new Handler();
            Logger.createAndroidLogger();
            DataStore.createFileStore(dataStorePath);
            Library.init(Library.EventLoopType.ANDROID);
            // Set before notifyAll so a thread woken on lock sees listening as true.
            sessionState.listening = true;
            synchronized (sessionState.lock) {
                sessionState.lock.notifyAll();
            }
            // Returns only when the looper quits, so the code after the try runs only at shutdown
            // or after a failed init.
            Looper.loop();
        } catch (Exception e) {
            EventLogger.logWithTwoPairs(Tag.NET, EventCode.RC_STATE, Level.ERROR, "to", "init_failed", "cause",
                    e.getClass().getSimpleName());
        }
        // Second wake-up covers the failure path and loop exit, so nobody stays blocked on lock
        // when init never completed.
        synchronized (sessionState.lock) {
            sessionState.lock.notifyAll();
        }
    }

    /** On the session's thread: a new server on display, with this session as its callbacks. */
    private void attachDisplay(VirtualDisplay display) {
        VncServerSession session = this;
        Server server = session.server;
        // Any previous server is destroyed and cleared first, so at most one Server exists
        // per session.
        if (server != null) {
            server.destroy();
            session.server = null;
        }
        try {
            Server newServer = new Server(session.context, display);
            newServer.setFriendlyName(Build.MODEL);
            newServer.setSecurityCallback(session);
            newServer.setConnectionCallback(session);
            newServer.setInputEventsCallback(session);
            newServer.getAnnotationManager().setCallback(session);
            session.server = newServer;
        } catch (Library.VncException e) {
            EventLogger.logWithTwoPairs(Tag.NET, EventCode.RC_STATE, Level.ERROR, "to", "server_failed", "cause",
                    e.getClass().getSimpleName());
            // On failure session.server stays null, because the old server was already
            // destroyed above.
            session.shutdown(true);
        }
    }

    /**
     * Drops the listener and the viewers, then destroys the server. onLooper: called on the
     * session's thread, where the steps run at once; from any other thread they are posted there
     * and waited for.
     */
    public final void shutdown(boolean onLooper) {
        Handler h = handler;
        if (onLooper) {
            if (server != null) {
                new VncServerAction(this, 0).run();
            }
            new VncServerAction(this, 1).run();
        } else if (h != null) {
            synchronized (lock) {
                if (server != null) {
                    h.post(new VncServerAction(this, 0));
                }
                h.post(new VncServerAction(this, 1));
                try {
                    lock.wait(5000L);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    @Override
    public boolean isUserNameRequired(Server server, Connection connection) {
        return false;
    }

    @Override
    public boolean isPasswordRequired(Server server, Connection connection) {
        return true;
    }

    /** Full control for the current access code; null refuses the viewer. */
    @Override
    public Iterable<Server.Permissions> authenticateUser(Server server, Connection connection, String username,
            String password) {
        VNCData data = vncData;
        boolean granted = data != null && data.accessPassword != null && data.accessPassword.equals(password);
        EventLogger.logSimple(Tag.NET, EventCode.RC_STATE, "to", granted ? "viewer_admitted" : "viewer_refused");
        VncSession session = controller;
        if (granted && session != null) {
            session.sendAudit(data, "viewer_admitted");
        }
        return granted ? EnumSet.of(Server.Permissions.PERM_ALL) : null;
    }

    @Override
    public boolean verifyPeer(Server server, Connection connection, String digest, ImmutableDataBuffer chain) {
        return true;
    }

    @Override
    public void connectionStarted(Server server, Connection connection) {
        EventLogger.logSimple(Tag.NET, EventCode.RC_STATE, "to", "viewer_connected");
        wakeLock.acquire();
    }

    @Override
    public void connectionEnded(Server server, Connection connection) {
        EventLogger.logSimple(Tag.NET, EventCode.RC_STATE, "to", "viewer_left");
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        VncSession session = controller;
        VNCData data = vncData;
        if (session != null && data != null) {
            session.sendAudit(data, "viewer_left");
            session.reportConnectionEnded(data, server.getPeerAddress(connection));
        }
    }

    /** Button 1 is the finger: pressed touches down, held moves, released lifts. */
    @Override
    public boolean pointerEventCallback(Server server, int x, int y, int buttonMask, boolean updateOnly) {
        boolean pressed = (buttonMask & 1) != 0;
        if (pressed || pointerDown) {
            int action = !pressed ? MotionEvent.ACTION_UP : pointerDown ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_DOWN;
            try {
                injector.sendTouch(action, x, y);
            } catch (Exception e) {
                EventLogger.logWithTwoPairs(Tag.NET, EventCode.RC_STATE, Level.ERROR, "to", "touch_failed", "cause",
                        e.getClass().getSimpleName());
            }
        }
        pointerDown = pressed;
        return true;
    }

    /** A pressed key whose keysym is mapped is injected as its Android key (down and up). */
    @Override
    public boolean keyEventCallback(Server server, int keysym, boolean down) {
        Integer keyCode = KEYSYM_TO_KEYCODE.get(keysym);
        if (down && keyCode != null) {
            try {
                injector.sendKey(keyCode);
            } catch (Exception e) {
                EventLogger.logWithTwoPairs(Tag.NET, EventCode.RC_STATE, Level.ERROR, "to", "key_failed", "cause",
                        e.getClass().getSimpleName());
            }
        }
        return true;
    }

    @Override
    public void availabilityChanged(AnnotationManager annotationManager, boolean available) {
    }

    @Override
    public boolean filterConnection(CloudListener listener, String peerAddress) {
        return true;
    }

    @Override
    public void listeningFailed(CloudListener listener, String cloudError, int suggestedRetryDelay) {
        EventLogger.logWithTwoPairs(Tag.NET, EventCode.RC_STATE, Level.ERROR, "to", "listening_failed", "cause",
                cloudError);
    }

    @Override
    public void listeningStatusChanged(CloudListener listener, CloudListener.Status status) {
        EventLogger.logSimple(Tag.NET, EventCode.RC_STATE, "to", status.name());
    }
}
