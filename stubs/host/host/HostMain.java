/*
 * The host's part that Android plays, for running the real App on this machine.
 * Boots App from the manifest under Robolectric, delivers BOOT_COMPLETED and the broadcasts
 * and service intents named on the command line, runs the services that the program starts,
 * idles the main looper for the given seconds and prints the program's log to stdout.
 *
 * Arguments: [--seconds N] [--broadcast ACTION | --service ACTION
 *             [--extra KEY=VALUE | --extra-int KEY=N | --extra-bool KEY=true|false]...]...
 * It plays the user where Android would ask one: screen-capture and VPN consent are granted.
 * System properties melrizo.*, vncsdk.*, ota.*, updateengine.* and wireguard.* reach the program.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Looper;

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

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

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
        Result result = new JUnitCore().run(Boot.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static String classPath() throws Exception {
        if (!(HostMain.class.getClassLoader() instanceof URLClassLoader)) return System.getProperty("java.class.path");
        List<String> paths = new ArrayList<>();
        for (URL url : ((URLClassLoader) HostMain.class.getClassLoader()).getURLs()) paths.add(Paths.get(url.toURI()).toString());
        return String.join(File.pathSeparator, paths);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Boot {
        private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        private int seconds = 10;
        private final List<Object[]> deliveries = new ArrayList<>();

        private void parse(String[] args) {
            Intent current = null;
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    case "--seconds": seconds = Integer.parseInt(args[++i]); break;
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
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
            for (Object[] d : deliveries) {
                Intent intent = ((Intent) d[1]).setPackage(app.getPackageName());
                if ((Boolean) d[0]) {
                    intent.setComponent(new ComponentName(app, "com.melrizo.androidutils.AppService"));
                    app.startService(intent);
                } else {
                    app.sendBroadcast(intent);
                }
            }
            for (int tick = 0; tick < seconds * 10; tick++) {
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                startRequestedServices(app);
                grantScreenCapture(app);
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
}
