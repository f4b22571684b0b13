/*
 * Handles two system broadcasts. On boot completion it records the boot instant and waits up to a
 * minute for a plausible wall clock before handing a readiness flag to the heartbeat consumer. It
 * then classifies any OTA that was staged or applying before the reboot, stores the resulting
 * phase and may start an update check. It clears the timezone-setup flag when the build is known
 * and starts the app service. On package replacement it only asks the app to restart. The OTA
 * phase, target build and pre-reboot slot are all read through one MultiAdapter built from the
 * receiving context.
 */
package com.melrizo.androidutils.receiver;

import comms.UtilsAnalytics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.melrizo.androidutils.App;
import com.melrizo.androidutils.data.entity.DeviceInfo;
import com.melrizo.androidutils.data.systemota.BootVerdict;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import dagger.android.DaggerBroadcastReceiver;

import app.rx.FunctionAdapter;

import heartbeat.BootStatusConsumer;
import ota.OtaHelper;

import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.observers.ConsumerSingleObserver;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import app.logging.EventLogger;

import io.reactivex.Observable;
import io.reactivex.Single;

import app.mdm.DeviceInfoStore;
import app.mdm.MainRepository;

import scheduling.SchedulerProvider;

import app.dispatch.MultiAdapter;

import util.Utils;

/**
 * Boot receiver: evaluates the boot verdict of a pending OTA, reports the
 * outcome, then starts the service. Restarts the app after an app update.
 */
public class RebootCompleteReceiver extends DaggerBroadcastReceiver {

    @Inject public MainRepository mainRepository;
    @Inject public UtilsAnalytics utilsAnalytic;
    @Inject public App app;

    @Override
    public final void onReceive(Context context, Intent intent) {
        // DaggerBroadcastReceiver.onReceive performs the injection of the @Inject fields, so it
        // must run before any of them is read below.
        super.onReceive(context, intent);
        // The intent may be null here, in which case a null action is logged and nothing else
        // happens.
        EventLogger.event(Tag.BOOT, EventCode.BOOT_SYS, "ev", "broadcast", "what", intent != null ? intent.getAction() : null);
        String action;
        if (intent != null) {
            action = intent.getAction();
        } else action = null;
        if (action != null) {
            switch (action) {
                // The stored boot time is the wall clock minus elapsedRealtime, e.g. 1,000,000 −
                // 300,000 = 700,000 ms, so it is only as right as the clock at this moment.
                case Intent.ACTION_BOOT_COMPLETED: {
                    // The boot time that the daily reboot's 22-hour check (DailyEvaluation) reads.
                    ((DeviceInfoStore) utilsAnalytic.repository).localDataSource.prefs.edit()
                            .putLong("LAST_BOOT_TIME", System.currentTimeMillis() - SystemClock.elapsedRealtime()).apply();
                    // Last heartbeat time, handed to the heartbeat consumer below
                    long lastHeartbeatTs = ((DeviceInfoStore) utilsAnalytic.repository).localDataSource.prefs
                            .getLong("LAST_HEARTBEAT_TIMESTAMP", 0L);
                    // True once the clock reads later than 2024-01-01 UTC
                    boolean clockSet = System.currentTimeMillis() > 1704067200000L;

                    SchedulerProvider schedulerProvider = utilsAnalytic.schedulerProvider;
                    Single recoverHttpReadiness;
                    // With a plausible clock the readiness Single emits TRUE at once; otherwise it
                    // polls the clock.
                    if (clockSet) {
                        recoverHttpReadiness = Single.just(Boolean.TRUE);
                    } else {
                        TimeUnit unit = TimeUnit.SECONDS;
                        // The first tick comes after one second and then one every second, on the
                        // background scheduler.
                        Observable<Long> ticks =
                                Observable.interval(1L, 1L, unit, schedulerProvider.backgroundScheduler());
                        Observable<Boolean> checked = ticks.map(tick -> System.currentTimeMillis() > 1704067200000L);
                        Observable<Boolean> untilReady = checked.filter(ready -> ready);
                        // Takes the first tick at which the clock has passed the threshold; the
                        // interval never completes on its own, so the wait ends only here or at
                        // the timeout.
                        Single<Boolean> last = untilReady.firstOrError();
                        Single<Boolean> timed = last.timeout(60L, unit, schedulerProvider.backgroundScheduler());
                        // A timeout after 60 seconds becomes FALSE, so this Single always yields a
                        // flag and never an error; e.g. a clock set at 5.3 s is seen by the tick
                        // at 6 s and yields TRUE.
                        recoverHttpReadiness = timed.onErrorReturnItem(Boolean.FALSE);
                    }

                    Single observed = recoverHttpReadiness.observeOn(
                            schedulerProvider.backgroundScheduler());
                    // The subscription is not kept or disposed, so the wait outlives onReceive and
                    // the consumer runs later on the background scheduler.
                    observed.subscribe(new ConsumerSingleObserver<>(
                            new FunctionAdapter(9, new BootStatusConsumer(utilsAnalytic, lastHeartbeatTs)),
                            Functions.ON_ERROR_MISSING));

                    // Boot verdict of a pending OTA
                    MultiAdapter ota = new MultiAdapter(context);
                    // Empty when the property is missing; an empty build makes DONE impossible and
                    // skips the timezone step below.
                    String build = Utils.getSystemProperty("ro.build.version.incremental", "");
                    String slot = Utils.getSystemProperty("ro.boot.slot_suffix", "");
                    String phase = ota.getPhase();
                    SharedPreferences preferences = (SharedPreferences) ota.delegate;
                    String target = preferences.getString("target_incremental", "");
                    // Normalised to empty so the equals and length calls below cannot throw.
                    if (target == null) {
                        target = "";
                    }
                    String slotBefore = preferences.getString("slot_before", "");
                    if (slotBefore == null) {
                        slotBefore = "";
                    }
                    // Staged or applying before the reboot: done only if the slot changed and the target build is running
                    BootVerdict verdict;
                    // Example: phase staged, slot_before "_a", current slot "_b", build equal to a
                    // non-empty target gives DONE; the same with an unchanged slot gives
                    // SLOT_FALLBACK, or APPLY_INTERRUPTED if the phase was applying.
                    if (!phase.equals("staged") && !phase.equals("applying")) {
                        verdict = BootVerdict.NONE;
                    } else if (slotBefore.length() > 0 && !slot.equals(slotBefore) && build.equals(target)
                            && target.length() > 0) {
                        verdict = BootVerdict.DONE;
                    } else if (phase.equals("staged")) {
                        verdict = BootVerdict.SLOT_FALLBACK;
                    } else {
                        verdict = BootVerdict.APPLY_INTERRUPTED;
                    }
                    // Only a pending OTA produces a report; NONE leaves the phase untouched.
                    if (verdict != BootVerdict.NONE) {
                        String wanted = preferences.getString("target_incremental", "");
                        EventLogger.report(Tag.MDM, EventCode.OTA_BOOT,
                                "verdict", verdict.toString(),
                                "cur", build, "want", wanted == null ? "" : wanted,
                                "slot", slot);
                    }
                    switch (verdict) {
                        case DONE: ota.setPhase("done", null, false); break;
                        case SLOT_FALLBACK: ota.setPhase("failed", "slot_fallback", true); break;
                        case APPLY_INTERRUPTED: ota.setPhase("failed", "apply_interrupted", false); break;
                        case NONE: break;
                    }
                    // Check for an update when OTA is enabled, nothing is staged
                    // and the running build differs from the target version.
                    DeviceInfo deviceInfo = mainRepository.getDeviceInfo();
                    DeviceInfo.FeatureInfo featureInfo = deviceInfo != null ? deviceInfo.getFeature() : null;
                    // The phase is read again after the switch, not reused from before it, and
                    // Objects.equals lets a null target version count as different from the build,
                    // so the check runs.
                    if (featureInfo != null && featureInfo.otaEnable()
                            && !ota.getPhase().equals("staged")
                            && !Objects.equals(featureInfo.getOtaTargetVersion(), build)) {
                        OtaHelper.checkForUpdate(context);
                    }
                    // The firmware version is only tested for emptiness. apply() writes
                    // SETUP_TIMEZONE asynchronously.
                    if (!build.isEmpty()) {
                        EventLogger.log(Tag.CFG, EventCode.CFG_APPLY, Level.DEBUG, "src", "boot", "ev", "timezone_setup_disabled");
                        // mainRepository must be a DeviceInfoStore here, or the cast throws.
                        DeviceInfoStore deviceInfoStore = (DeviceInfoStore) mainRepository;
                        deviceInfoStore.localDataSource.prefs.edit().putBoolean("SETUP_TIMEZONE", false).apply();
                    }
                    // Runs on every boot whatever the OTA verdict.
                    app.runService(10000L);
                    break;
                }
                case Intent.ACTION_MY_PACKAGE_REPLACED:
                    app.rebootWithReason("app_updated"); break;
            }
        }
    }
}
