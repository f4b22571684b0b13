/*
 * Runs the reboot receiver and the package-install receiver directly with hand-set fields. The
 * boot tests store the OTA phase of the last apply in the system_ota preferences. They fake the
 * build's incremental version and its boot slot, then read back the phase, the fail reason and the
 * slot-retry count the receiver wrote. Further checks cover the service the receiver starts at
 * boot, the reboot after the app is updated, and the launch of a package once its install has
 * completed.
 */
package com.melrizo.androidutils.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;

import app.dispatch.MultiAdapter;
import app.mdm.DeviceInfoStore;

import com.google.gson.Gson;
import com.melrizo.androidutils.App;

import comms.UtilsAnalytics;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import scheduling.AndroidSchedulerProvider;
import settings.prefs.ServerTypePrefs;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private App app;
    private RebootCompleteReceiver boot;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        DeviceInfoStore store = new DeviceInfoStore(new ServerTypePrefs(app), new Gson());
        boot = new RebootCompleteReceiver();
        boot.app = app;
        boot.mainRepository = store;
        boot.utilsAnalytic = new UtilsAnalytics(app, store, new AndroidSchedulerProvider());
        // These match the target_incremental written by bootAfter, so the device looks as if it
        // has booted the build that was applied.
        ShadowSystemProperties.override("ro.build.version.incremental", "200");
        // The current slot is _b. A slot_before of _a means the slot changed, and _b means it did
        // not.
        ShadowSystemProperties.override("ro.boot.slot_suffix", "_b");
    }

    /** Boots with the OTA prefs of the last apply; returns the phase and fail reason after it. */
    private String bootAfter(String phase, String slotBefore) {
        SharedPreferences ota = app.getSharedPreferences("system_ota", 0);
        // clear() wipes the state of any earlier call, so each boot starts from only the phase,
        // the slot and the target. commit() saves it synchronously before onReceive reads it.
        ota.edit().clear().putString("phase", phase).putString("slot_before", slotBefore).putString("target_incremental", "200").commit();
        boot.onReceive(Receivers.context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Returns, for example, "failed/slot_fallback/1". An empty fail reason and a retry count
        // of 0 stand for values that were never written.
        return new MultiAdapter(app).getPhase() + "/" + ota.getString("fail_reason", "") + "/" + ota.getInt("slot_retry", 0);
    }

    @Test
    public void bootVerdictFollowsThePhaseTheSlotAndTheBuild() {
        // The test expects applying followed by a slot change to end as done. If the slot stays
        // the same, staged ends as a slot fallback and counts one retry, while applying ends as an
        // interrupted apply. idle is left alone.
        assertEquals("done//0", bootAfter("applying", "_a"));
        assertEquals("failed/slot_fallback/1", bootAfter("staged", "_b"));
        assertEquals("failed/apply_interrupted/0", bootAfter("applying", "_b"));
        assertEquals("idle//0", bootAfter("idle", "_a"));
    }

    @Test
    public void bootStartsTheServiceAndAnUpdateReboots() {
        bootAfter("idle", "");
        // Advances the clock 10 seconds so the delayed start of AppService can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.melrizo.androidutils.AppService", started.getComponent().getClassName());

        // The test expects an update of the app's own package to ask the PowerManager for a reboot
        // with the reason app_updated.
        boot.onReceive(Receivers.context(), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        assertEquals(List.of("app_updated"), shadowOf(power).getRebootReasons());
    }

    @Test
    public void installCompleteLaunchesThePackage() {
        ComponentName main = new ComponentName("com.example.player", "com.example.player.Main");
        // Registers a launcher activity for the package so the receiver can resolve a launch
        // intent for it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        PackageInstallReceiver receiver = new PackageInstallReceiver();

        receiver.onReceive(Receivers.context(), new Intent("com.melrizo.androidutils.action.UNINSTALL_COMPLETE")
                .putExtra("PACKAGE_NAME_KEY", "com.example.player"));
        // UNINSTALL_COMPLETE starts nothing. Only INSTALL_COMPLETE launches the main activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        receiver.onReceive(Receivers.context(), new Intent("com.melrizo.androidutils.action.INSTALL_COMPLETE")
                .putExtra("PACKAGE_NAME_KEY", "com.example.player"));
        assertEquals("com.example.player.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
