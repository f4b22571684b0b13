/*
 * Tests the UI and player watchdogs with Rx time and the Robolectric system clock moved forward
 * together, and reads reboot reasons from the shadow PowerManager. The UI check relies on
 * main-looper work running only when a step idles the looper. The player check relies on the
 * installed player package appearing or not among the running tasks. Setup replaces the
 * computation and io schedulers with one TestScheduler, so watchdog timers fire only when the test
 * advances it, and tearDown restores the defaults.
 */
package app.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;

import com.melrizo.androidutils.App;

import comms.UtilsAnalytics;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import scheduling.AndroidSchedulerProvider;

@RunWith(RobolectricTestRunner.class)
public class WatchdogsTest {
    private final TestScheduler clock = new TestScheduler();
    private App app;
    private UtilsAnalytics analytics;

    @Before
    public void setUp() {
        // With both schedulers returning the same TestScheduler, a timer on either fires only
        // inside advanceTimeBy.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        RxJavaPlugins.setIoSchedulerHandler(s -> clock);
        app = (App) RuntimeEnvironment.getApplication();
        analytics = new UtilsAnalytics(app, null, null);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private List<String> reboots() {
        // Each reboot the watchdogs request is recorded here by reason instead of taking place.
        return shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getRebootReasons();
    }

    /** Moves both clocks on in steps; the main thread runs its posted work only if the UI answers. */
    private void run(Duration total, Duration step, boolean uiAnswers) {
        // Advances in fixed steps; for example, 40 minutes in 10-second steps is 240 rounds. Each
        // round moves SystemClock and Rx time by the same amount so they stay in agreement.
        for (long ms = 0; ms < total.toMillis(); ms += step.toMillis()) {
            ShadowSystemClock.advanceBy(step);
            clock.advanceTimeBy(step.toMillis(), TimeUnit.MILLISECONDS);
            // Skipping idle leaves posted runnables unrun, which is how a UI that stops answering
            // is modelled.
            if (uiAnswers) shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void uiThatStopsAnsweringIsRebootedAtThirtyMinutesAndOneThatAnswersIsNot() {
        new RebootWatchdog(app, new AndroidSchedulerProvider(), analytics, app).setRunning(true);
        // Forty minutes with the UI answering must not lead to a reboot.
        run(Duration.ofMinutes(40), Duration.ofSeconds(10), true);
        assertTrue(reboots().isEmpty());

        // After 29 silent minutes there is still no reboot, but one more minute gives
        // "ui_watchdog", so the limit falls in the thirtieth minute.
        run(Duration.ofMinutes(29), Duration.ofSeconds(10), false);
        assertTrue(reboots().isEmpty());
        run(Duration.ofMinutes(1), Duration.ofSeconds(10), false);
        assertEquals(List.of("ui_watchdog"), reboots());
    }

    @Test
    public void playerOutOfTheForegroundForAnHourIsRebooted() {
        PackageInfo player = new PackageInfo();
        player.packageName = "com.melrizo.playe2";
        // The player package must be installed and be the base activity of the only running task
        // to count as in the foreground.
        shadowOf(app.getPackageManager()).installPackage(player);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName("com.melrizo.playe2", "com.melrizo.player.view.main.MainActivity");
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(List.of(task));
        new DebounceWatchdog(app, new AndroidSchedulerProvider(), analytics, app).setRunning(true);
        // Two hours in 120-second steps is 60 rounds, with the player in the foreground
        // throughout.
        run(Duration.ofHours(2), Duration.ofSeconds(120), true);
        assertTrue(reboots().isEmpty());

        // An empty task list puts the player out of the foreground. Sixty minutes is not enough,
        // but one more 120-second step yields "player_watchdog".
        shadowOf(am).setTasks(Collections.emptyList());
        run(Duration.ofMinutes(60), Duration.ofSeconds(120), true);
        assertTrue(reboots().isEmpty());
        run(Duration.ofMinutes(2), Duration.ofSeconds(120), true);
        assertEquals(List.of("player_watchdog"), reboots());
    }

    @Test
    public void stoppedWatchdogsKeepNoTimer() {
        RebootWatchdog ui = new RebootWatchdog(app, new AndroidSchedulerProvider(), analytics, app);
        DebounceWatchdog player = new DebounceWatchdog(app, new AndroidSchedulerProvider(), analytics, app);
        ui.setRunning(true);
        player.setRunning(true);
        ui.setRunning(false);
        player.setRunning(false);
        // Stopping must drop the timer subscription and leave the field null, even right after
        // starting.
        assertNull(ui.subscription);
        assertNull(player.subscription);
    }
}
