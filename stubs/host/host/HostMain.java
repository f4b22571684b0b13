/*
 * The host's part that Android plays, for running the real App on this machine.
 * Boots App from the manifest under Robolectric, delivers BOOT_COMPLETED and the broadcasts
 * and service intents named on the command line, runs the services that the program starts,
 * idles the main looper for the given seconds and prints the program's log to stdout.
 *
 * Arguments: [--seconds N] [--scan-result BSSID,SSID,LEVEL]... [--broadcast ACTION | --service ACTION
 *             [--data URI | --extra KEY=VALUE | --extra-int KEY=N | --extra-bool KEY=true|false]...]...
 * It plays the user where Android would ask one: screen-capture and VPN consent are granted.
 * It plays the system where Robolectric does not: the scan results are the Wi-Fi radio's, the active
 * network has Internet and is validated, a broadcast with data reaches the manifest receivers whose
 * filter names its action and scheme, a broadcast that names another package reaches none of this
 * app, Wi-Fi networks are added one at a time, injected input events are taken, and (with native
 * graphics, which Robolectric lacks on Linux arm64) each virtual display the program makes with a
 * surface gets one frame of its size, as the compositor mirrors the screen into it.
 * System properties melrizo.*, vncsdk.*, ota.*, updateengine.* and wireguard.* reach the program.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.hardware.input.InputManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Looper;
import android.view.Display;
import android.view.InputEvent;
import android.view.Surface;

import app.connectivity.SecureLinkController;
import app.logging.EventLogger;

import com.wireguard.android.backend.StandInBackend;

import com.melrizo.optlog.OptLogger;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class HostMain {
    public static void main(String[] args) throws Exception {
        // The stand-in VNC SDK library is in target/native. The JVM reads java.library.path only at
        // its start, and exec:java runs in Maven's JVM: then this starts a JVM that has the path.
        Path classes = Paths.get(HostMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        String nativeDir = classes.resolveSibling("native").toString();
        if (!Arrays.asList(System.getProperty("java.library.path").split(File.pathSeparator)).contains(nativeDir)) {
            List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Djava.library.path=" + nativeDir, "--add-opens", "java.base/java.io=ALL-UNNAMED", "-cp", classPath(), HostMain.class.getName()));
            for (String key : System.getProperties().stringPropertyNames()) {
                if (key.matches("(melrizo|vncsdk|ota|updateengine|wireguard)\\..*")) {
                    command.add(1, "-D" + key + "=" + System.getProperty(key));
                }
            }
            command.addAll(Arrays.asList(args));
            System.exit(new ProcessBuilder(command).inheritIO().start().waitFor());
        }
        // Robolectric loads the Boot class again in its own class loader: the arguments go by property.
        System.setProperty("host.args", String.join("\n", args));
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.logging", "stdout");
        if (System.getProperty("ota.package_dir") == null) {
            System.setProperty("ota.package_dir", java.nio.file.Files.createTempDirectory("ota_package").toString());
        }
        // Robolectric's native graphics library is not built for Linux arm64: there no frame is drawn.
        boolean nativeGraphics = !(System.getProperty("os.name").equals("Linux") && System.getProperty("os.arch").equals("aarch64"));
        Result result = new JUnitCore().run(nativeGraphics ? NativeBoot.class : Boot.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static String classPath() throws Exception {
        if (!(HostMain.class.getClassLoader() instanceof URLClassLoader)) return System.getProperty("java.class.path");
        List<String> paths = new ArrayList<>();
        for (URL url : ((URLClassLoader) HostMain.class.getClassLoader()).getURLs()) paths.add(Paths.get(url.toURI()).toString());
        return String.join(File.pathSeparator, paths);
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {HostVirtualDisplay.class, HostImageReader.class})
    public static class NativeBoot extends Boot {
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = {HostContext.class, HostWifiManager.class, HostInputManager.class})
    public static class Boot {
        private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        private int seconds = 10;
        private final List<Object[]> deliveries = new ArrayList<>();
        private final List<ScanResult> scanResults = new ArrayList<>();

        private void parse(String[] args) {
            Intent current = null;
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    case "--seconds": seconds = Integer.parseInt(args[++i]); break;
                    case "--scan-result": {
                        String[] f = args[++i].split(",", 3);
                        ScanResult r = new ScanResult();
                        r.BSSID = f[0];
                        r.SSID = f[1];
                        r.level = Integer.parseInt(f[2]);
                        scanResults.add(r);
                        break;
                    }
                    case "--data": current.setData(Uri.parse(args[++i])); break;
                    case "--broadcast":
                    case "--service":
                        current = new Intent(args[i + 1]);
                        deliveries.add(new Object[] {args[i].equals("--service"), current});
                        i++;
                        break;
                    case "--extra":
                    case "--extra-int":
                    case "--extra-bool": {
                        String[] kv = args[i + 1].split("=", 2);
                        if (args[i].equals("--extra-int")) {
                            current.putExtra(kv[0], Integer.parseInt(kv[1]));
                        } else if (args[i].equals("--extra-bool")) {
                            current.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
                        } else {
                            current.putExtra(kv[0], kv[1]);
                        }
                        i++;
                        break;
                    }
                    default: throw new IllegalArgumentException("unknown argument " + args[i]);
                }
            }
        }

        @Test
        public void run() throws Exception {
            String args = System.getProperty("host.args", "");
            parse(args.isEmpty() ? new String[0] : args.split("\n"));
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("host: started " + app.getClass().getName());
            SecureLinkController.backendFactory = StandInBackend::new;
            ShadowVpnService.setPrepareResult(null);
            Shadows.shadowOf(app.getSystemService(WifiManager.class)).setScanResults(scanResults);
            // The network is up, as on a connected device: WorkManager's network constraint is met.
            ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
            Network network = connectivity.getActiveNetwork();
            NetworkCapabilities capabilities = new NetworkCapabilities.Builder(connectivity.getNetworkCapabilities(network))
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED).build();
            Shadows.shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
            for (ConnectivityManager.NetworkCallback callback : Shadows.shadowOf(connectivity).getNetworkCallbacks()) {
                callback.onCapabilitiesChanged(network, capabilities);
            }
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
            // Robolectric builds its first activity slowly: one is built now, so that the user answers the
            // program's screen-capture consent within its 4 s.
            Robolectric.buildActivity(Activity.class).setup().destroy();
            for (Object[] d : deliveries) {
                Intent intent = ((Intent) d[1]).setPackage(app.getPackageName());
                if ((Boolean) d[0]) {
                    intent.setComponent(new ComponentName(app, "com.melrizo.androidutils.AppService"));
                    app.startService(intent);
                } else {
                    app.sendBroadcast(intent);
                    // Robolectric registers the manifest receivers without their <data>: these get it by name.
                    if (intent.getData() != null) {
                        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                            app.sendBroadcast(new Intent(intent).setClassName(app, receiver.activityInfo.name));
                        }
                    }
                }
            }
            for (int tick = 0; tick < seconds * 10; tick++) {
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                startRequestedServices(app);
                grantScreenCapture(app);
                VirtualDisplay display;
                while ((display = HostVirtualDisplay.created.poll()) != null) {
                    Surface surface = display.getSurface();
                    if (surface == null) continue; // a display made without a surface shows nothing
                    Canvas canvas = surface.lockHardwareCanvas();
                    canvas.drawColor(Color.DKGRAY);
                    HostImageReader.queued.add(surface);
                    surface.unlockCanvasAndPost(canvas);
                }
                Thread.sleep(100);
            }
            System.out.println("host: stopped after " + seconds + " s; the program's optlog:");
            File log = EventLogger.sink instanceof OptLogger ? ((OptLogger) EventLogger.sink).findCurrentSegment() : null;
            if (log != null) {
                System.out.print(new String(java.nio.file.Files.readAllBytes(log.toPath())));
            }
        }

        /** Plays the user who grants screen capture on the program's consent activity. */
        @SuppressWarnings("unchecked")
        private void grantScreenCapture(Application app) throws ClassNotFoundException {
            Intent next = Shadows.shadowOf(app).peekNextStartedActivity();
            if (next == null || next.getComponent() == null
                    || !next.getComponent().getClassName().endsWith(".MediaProjectionRequestActivity")) {
                return;
            }
            Shadows.shadowOf(app).getNextStartedActivity();
            Activity consent = Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next)
                    .setup().get();
            ShadowActivity shadow = Shadows.shadowOf(consent);
            shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder()));
        }

        @SuppressWarnings("unchecked")
        private void startRequestedServices(Application app) throws ClassNotFoundException {
            Intent intent;
            while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> controller = services.get(name);
                if (controller == null) {
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                    controller = Robolectric.buildService(type, intent).create();
                    services.put(name, controller);
                }
                controller.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    /** Records each virtual display made; its own constructor still runs. */
    @Implements(value = VirtualDisplay.class, isInAndroidSdk = false)
    public static class HostVirtualDisplay {
        static final Queue<VirtualDisplay> created = new ConcurrentLinkedQueue<>();
        @RealObject VirtualDisplay display;

        @Implementation
        protected void __constructor__(DisplayManagerGlobal global, Display d, IVirtualDisplayCallback token, Surface surface) {
            Shadow.invokeConstructor(VirtualDisplay.class, display, ClassParameter.from(DisplayManagerGlobal.class, global),
                    ClassParameter.from(Display.class, d), ClassParameter.from(IVirtualDisplayCallback.class, token),
                    ClassParameter.from(Surface.class, surface));
            created.add(display);
        }
    }

    /** The latest image is the frame queued into the reader's surface, none when none is: Robolectric's reader always has one. */
    @Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class HostImageReader extends ShadowNativeImageReader {
        static final Set<Surface> queued = ConcurrentHashMap.newKeySet();
        @RealObject ImageReader reader;

        @Implementation
        protected Image acquireLatestImage() {
            return queued.remove(reader.getSurface()) ? reader.acquireNextImage() : null;
        }
    }

    /** A broadcast that names another package goes to that package only, not to this app's receivers. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class HostContext extends ShadowContextImpl {
        @RealObject Context context;

        @Implementation
        protected void sendBroadcast(Intent intent) {
            sendBroadcast(intent, null);
        }

        @Implementation
        protected void sendBroadcast(Intent intent, String permission) {
            if (intent.getPackage() == null || intent.getPackage().equals(context.getPackageName())) {
                super.sendBroadcast(intent, permission);
            } else {
                System.out.println("host: broadcast " + intent.getAction() + " went to " + intent.getPackage());
            }
        }
    }

    /** The system's input dispatcher, which takes the events that the program (a system app) injects. */
    @Implements(value = InputManager.class, isInAndroidSdk = false)
    public static class HostInputManager extends ShadowInputManager {
        @Implementation
        protected boolean injectInputEvent(InputEvent event, int mode) {
            System.out.println("host: injected " + event);
            return true;
        }
    }

    /** Networks are added one at a time, as the Wi-Fi service does. */
    @Implements(WifiManager.class)
    public static class HostWifiManager extends ShadowWifiManager {
        @Implementation
        protected int addNetwork(WifiConfiguration config) {
            synchronized (HostWifiManager.class) {
                return super.addNetwork(config);
            }
        }
    }
}
