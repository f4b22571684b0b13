package comms;

import app.logging.EventLogger;
import app.mdm.MainRepository;

import com.melrizo.androidutils.App;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Tag;

import scheduling.SchedulerProvider;

/**
 * Stand-in for the program's analytics reporter: the program reported these events to Firebase
 * Analytics, which is not available here, so each report is written to the event log through
 * EventLogger instead. The repository and scheduler are the ones the boot receiver borrows.
 */
public final class UtilsAnalytics {
    public final App app;
    public final MainRepository repository;
    public final SchedulerProvider schedulerProvider;

    public UtilsAnalytics(App app, MainRepository repository, SchedulerProvider schedulerProvider) {
        this.app = app;
        this.repository = repository;
        this.schedulerProvider = schedulerProvider;
    }

    /** A named app event, e.g. "utils_service_create". */
    public void logEvent(String name) {
        EventLogger.logSimple(Tag.PROC, EventCode.BOOT, "analytics", name);
    }

    /** The device the later reports belong to (the analytics user id), kept as a pseudonym. */
    public void setDeviceUuid(String uuid) {
        EventLogger.logSimple(Tag.PROC, EventCode.ID_CHURN, "analytics_user", EventLogger.computeHmac("uuid", uuid));
    }

    /** The player was out of the foreground for downSec; the player watchdog tracked or rebooted. */
    public void reportPlayerWdTriggered(long downSec) {
        EventLogger.logStringAndLong(Tag.PROC, EventCode.WD_FIRE, "analytics", "player_wd_triggered", "downSec", downSec);
    }

    /** The UI has not answered for stallSec; the UI watchdog tracked or rebooted. */
    public void reportUiWdTriggered(long stallSec) {
        EventLogger.logStringAndLong(Tag.PROC, EventCode.WD_FIRE, "analytics", "ui_wd_triggered", "stallSec", stallSec);
    }

    /**
     * The boot report: whether the clock was valid within a minute of boot, and how long before
     * this boot the last heartbeat was (-1 when none is known or the clock is not valid).
     */
    public void reportBoot(boolean clockReady, long lastHeartbeatTs) {
        long sinceSec = clockReady && lastHeartbeatTs > 0 ? (System.currentTimeMillis() - lastHeartbeatTs) / 1000 : -1;
        EventLogger.logPairsWithLong(Tag.BOOT, EventCode.BOOT, "analytics", "boot", "clock", clockReady ? "ok" : "unset", "sinceHeartbeatSec", sinceSec);
    }
}
