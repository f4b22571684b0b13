/*
 * Tests the daily evaluation that AppWorker runs. Each test sets an update phase through
 * MultiAdapter and shifts the default zone so the local clock reads a chosen hour. It then pumps
 * the main looper until a reboot, a queued follow-up run or a log line appears. Reboot reasons
 * come from the PowerManager shadow, follow-up runs from the unique work named daily_eval, and log
 * lines from the current OptLogger segment. Hour 2 counts as inside the window and hour 12 as
 * outside, where the next run is queued for 01:30 local time.
 */
package com.melrizo.androidutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import app.dispatch.MultiAdapter;
import app.logging.EventLogger;

import com.melrizo.optlog.OptLogger;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The daily evaluation as the AppWorker that App enqueues at start runs it; the zone moves the local clock. */
@RunWith(RobolectricTestRunner.class)
public class DailyEvaluationTest {
    private final TimeZone zone = TimeZone.getDefault();
    private final App app = (App) RuntimeEnvironment.getApplication();

    /**
     * WorkManager is one per process, so in later tests it still holds an earlier test's App: this
     * test's App gets its own, with the AppWorker run that App queues at start.
     */
    @Before
    public void setUp() throws Exception {
        // Waits for earlier tests' work to be cancelled before this App's WorkManager replaces the
        // shared one.
        WorkManager.getInstance(app).cancelAllWork().getResult().get();
        Configuration configuration = app.getWorkManagerConfiguration();
        // setDelegate makes getInstance return a WorkManagerImpl built on this App and its
        // configuration.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(AppWorker.class).build());
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** A zone in which the local time is now about the given hour. */
    private static void localHour(int hour) {
        long day = Duration.ofDays(1).toMillis();
        // Offset that turns now into the given hour: at 10:00 UTC with hour 2, (2h - 10h) mod 24h
        // is 16h, which is over 12h and becomes -8h, so the local clock reads 02:00.
        long offset = Math.floorMod(hour * 3_600_000L - System.currentTimeMillis() % day, day);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "test"));
    }

    private List<String> reboots() {
        return shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getRebootReasons();
    }

    private List<WorkInfo> nextRuns() {
        try {
            // An empty list means no follow-up run is queued yet.
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork("daily_eval").get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String log() {
        try {
            // The cast requires EventLogger's sink to be an OptLogger; only the segment being
            // written is read.
            return new String(Files.readAllBytes(((OptLogger) EventLogger.sink).findCurrentSegment().toPath()), StandardCharsets.US_ASCII);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds, each advancing the main looper 100 ms and sleeping 20 ms for other
        // threads; fails if the condition never holds.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void stagedUpdateInsideTheWindowRebootsToApply() throws Exception {
        new MultiAdapter(app).setPhase("staged");
        localHour(2);
        runUntil(() -> !reboots().isEmpty());
        // Exactly one reboot, with reason ota_apply.
        assertEquals(List.of("ota_apply"), reboots());
    }

    @Test
    public void outsideTheWindowTheNextRunIsQueuedForTheNextWindow() throws Exception {
        new MultiAdapter(app).setPhase("staged");
        localHour(12);
        runUntil(() -> !nextRuns().isEmpty());
        assertTrue(reboots().isEmpty());
        WorkInfo next = nextRuns().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, next.getState());
        // Reads the queued run's initialDelay from the work database in a supplyAsync task; now
        // plus that delay is when the next run is due.
        long delay = CompletableFuture.supplyAsync(() -> WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao()
                .getWorkSpec(next.getId().toString()).initialDelay).get();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(System.currentTimeMillis() + delay);
        assertEquals(1, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
    }

    @Test
    public void aDeviceJustBootedInsideTheWindowIsNotRebootedAgain() throws Exception {
        // A boot-completed broadcast to this package marks the device as just booted, so being
        // inside the window must not reboot it again.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        localHour(2);
        runUntil(() -> !nextRuns().isEmpty());
        assertTrue(reboots().isEmpty());
    }

    @Test
    public void updateInProgressInsideTheWindowSuppressesTheDailyReboot() throws Exception {
        new MultiAdapter(app).setPhase("downloading");
        localHour(2);
        runUntil(() -> log().contains("ev=daily_suppressed"));
        // The log is passed as the failure message, so a missing phase shows the whole log.
        assertTrue(log(), log().contains("phase=downloading"));
        assertTrue(reboots().isEmpty());
    }
}
