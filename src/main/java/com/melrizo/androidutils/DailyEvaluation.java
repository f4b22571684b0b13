package com.melrizo.androidutils;

import android.content.Context;
import android.content.SharedPreferences;

import app.dispatch.MultiAdapter;
import app.logging.EventLogger;
import app.mdm.DeviceInfoStore;

import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import comms.CommsScheduler;

import java.util.Calendar;
import java.util.Date;

/**
 * The daily evaluation that AppWorker runs. Inside the 01:30 to
 * 02:30 window a staged update reboots to apply, and with no update in progress the device
 * reboots once 22 hours have passed since boot; every other run schedules the next evaluation.
 */
public final class DailyEvaluation implements Runnable {
    private final AppWorker worker;
    private final App app;

    public DailyEvaluation(AppWorker worker, App app) {
        this.worker = worker;
        this.app = app;
    }

    @Override
    public void run() {
        DeviceInfoStore mainRepository = app.getMainRepository();
        // These two times mark today's window from 01:30:00.000 to 02:30:00.000.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 1);
        calendar.set(Calendar.MINUTE, 30);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date windowStart = calendar.getTime();
        Calendar calendar2 = Calendar.getInstance();
        calendar2.set(Calendar.HOUR_OF_DAY, 2);
        calendar2.set(Calendar.MINUTE, 30);
        calendar2.set(Calendar.SECOND, 0);
        calendar2.set(Calendar.MILLISECOND, 0);
        Date windowEnd = calendar2.getTime();
        Date now = new Date();
        long lastBootTime = mainRepository.localDataSource.prefs.getLong("LAST_BOOT_TIME", 0L);
        // A stored boot time later than now counts as unknown (0). The log then shows -1,
        // and in the window the reboot is not held back by the uptime check.
        if (lastBootTime > now.getTime()) {
            lastBootTime = 0;
        }
        Tag tag = Tag.PROC;
        EventCode eventCode = EventCode.EXIT_REQ;
        EventLogger.logWithLong(tag, eventCode, Level.DEBUG, "ev", "daily_eval", "sinceBootMs", lastBootTime > 0 ? now.getTime() - lastBootTime : -1L);
        // Both ends are exclusive, so exactly 01:30:00.000 and 02:30:00.000 fall outside
        // the window.
        boolean inWindow = now.after(windowStart) && now.before(windowEnd);
        Context applicationContext = worker.getApplicationContext();
        MultiAdapter otaPrefs = new MultiAdapter(applicationContext);
        // A staged update reboots to apply only inside the window. The other update phases
        // suppress the daily reboot and just schedule the next run.
        if (!otaPrefs.getPhase().equals("staged")) {
            if (!otaPrefs.getPhase().equals("checking") && !otaPrefs.getPhase().equals("downloading") && !otaPrefs.getPhase().equals("staged") && !otaPrefs.getPhase().equals("applying") && !otaPrefs.getPhase().equals("verifying")) {
                // 79200000 ms is 22 hours since the last boot
                if (!inWindow || (lastBootTime != 0 && now.getTime() - lastBootTime <= 79200000)) {
                    CommsScheduler.scheduleNext(applicationContext);
                    return;
                } else {
                    app.rebootWithReason("scheduled_daily");
                    return;
                }
            } else {
                EventLogger.logThreePairsPlain(tag, eventCode, "ev", "daily_suppressed", "reason", "ota_in_progress", "phase", otaPrefs.getPhase());
                CommsScheduler.scheduleNext(applicationContext);
                return;
            }
        } else if (inWindow) {
            String targetVersion = ((SharedPreferences) otaPrefs.delegate).getString("target_version", "");
            EventLogger.logTwoPairs(Tag.MDM, EventCode.OTA_PHASE, "to", "rebooting", "ver", targetVersion == null ? "" : targetVersion);
            app.rebootWithReason("ota_apply");
            return;
        } else {
            CommsScheduler.scheduleNext(applicationContext);
            return;
        }
    }
}
