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
 * The daily evaluation that AppWorker runs (the merged TaskRouter's kind 2). Inside the 01:30 to
 * 02:30 window a staged update reboots to apply, and with no update in progress the device
 * reboots once 22 hours have passed since boot; every other run schedules the next evaluation.
 */
public final class DailyEvaluation implements Runnable {
    private final AppWorker worker;
    private final App app2;

    public DailyEvaluation(AppWorker worker, App app2) {
        this.worker = worker;
        this.app2 = app2;
    }

    @Override
    public void run() {
        DeviceInfoStore mainRepository = app2.getMainRepository();
        // Calendar fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND. These
        // two times mark today's window from 01:30:00.000 to 02:30:00.000.
        Calendar calendar = Calendar.getInstance();
        calendar.set(11, 1);
        calendar.set(12, 30);
        calendar.set(13, 0);
        calendar.set(14, 0);
        Date time = calendar.getTime();
        Calendar calendar2 = Calendar.getInstance();
        calendar2.set(11, 2);
        calendar2.set(12, 30);
        calendar2.set(13, 0);
        calendar2.set(14, 0);
        Date time2 = calendar2.getTime();
        Date date = new Date();
        long j = mainRepository.localDataSource.prefs.getLong("LAST_BOOT_TIME", 0L);
        // A stored boot time later than now counts as unknown (0). The log then shows -1,
        // and in the window the reboot is not held back by the uptime check.
        if (j > date.getTime()) {
            j = 0;
        }
        Tag tag = Tag.PROC;
        EventCode eventCode = EventCode.EXIT_REQ;
        EventLogger.logWithLong(tag, eventCode, Level.DEBUG, "ev", "daily_eval", "sinceBootMs", j > 0 ? date.getTime() - j : -1L);
        // Both ends are exclusive, so exactly 01:30:00.000 and 02:30:00.000 fall outside
        // the window.
        boolean z = date.after(time) && date.before(time2);
        Context applicationContext = worker.getApplicationContext();
        MultiAdapter mdmPrefsAdapter = new MultiAdapter(applicationContext);
        // A staged update reboots to apply only inside the window. The other update phases
        // suppress the daily reboot and just schedule the next run.
        if (!mdmPrefsAdapter.getPhase().equals("staged")) {
            if (!mdmPrefsAdapter.getPhase().equals("checking") && !mdmPrefsAdapter.getPhase().equals("downloading") && !mdmPrefsAdapter.getPhase().equals("staged") && !mdmPrefsAdapter.getPhase().equals("applying") && !mdmPrefsAdapter.getPhase().equals("verifying")) {
                // 79200000 ms is 22 hours since the last boot
                if (!z || (j != 0 && date.getTime() - j <= 79200000)) {
                    CommsScheduler.scheduleNext(applicationContext);
                    return;
                } else {
                    app2.rebootWithReason("scheduled_daily");
                    return;
                }
            } else {
                EventLogger.logThreePairsPlain(tag, eventCode, "ev", "daily_suppressed", "reason", "ota_in_progress", "phase", mdmPrefsAdapter.getPhase());
                CommsScheduler.scheduleNext(applicationContext);
                return;
            }
        } else if (z) {
            String targetVersion = ((SharedPreferences) mdmPrefsAdapter.delegate).getString("target_version", "");
            EventLogger.logTwoPairs(Tag.MDM, EventCode.OTA_PHASE, "to", "rebooting", "ver", targetVersion == null ? "" : targetVersion);
            app2.rebootWithReason("ota_apply");
            return;
        } else {
            CommsScheduler.scheduleNext(applicationContext);
            return;
        }
    }
}
