/*
 * Drives two watchdogs from one callback. Kind 8 checks whether a fixed player activity is the
 * base of a running task; while it stays absent, the first tick records when it went down, later
 * ticks emit tracked events with growing spacing, and after an hour down a reboot is requested.
 * Kind 9 does the same for UI heartbeats: it measures time since startedAtMs, steps through
 * RebootWatchdog.thresholdsMs and reboots after 30 minutes. Each branch first computes a decision
 * from the state it has read, then a when applies it, so all mutation, logging and reporting
 * happen in that second step.
 */
package app.watchdog

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import app.connectivity.DebounceWatchdog
import app.connectivity.MarkStallStart
import app.connectivity.Reboot
import app.connectivity.RebootEvent
import app.connectivity.RebootWatchdog
import app.connectivity.Track
import app.connectivity.TrackEvent
import app.connectivity.UiWatchdogDecision
import app.connectivity.WatchdogDecision
import app.logging.EventLogger
import com.melrizo.optlog.EventCode
import com.melrizo.optlog.Level
import com.melrizo.optlog.Tag

/**
 * One-argument callback that picks its action by [kind] and works on [target].
 */
class WatchdogCallback(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
) : (Any?) -> Any? {

    /**
     * Each kind expects its own target and argument types, and a mismatch throws
     * ClassCastException. Any other kind returns null.
     */
    override fun invoke(argument: Any?): Any? = when (kind) {
        // Here lastRebootMs is the time the player was first seen down, and startedAtMs is the
        // time of the last tracked event.
        8 -> run {
            val instance = target as DebounceWatchdog
            if (instance.running) {
                val ctx = instance.context
                try {
                    ctx.packageManager.getPackageInfo("com.melrizo.playe2", 0)
                } catch (e: PackageManager.NameNotFoundException) {
                    // If the package is not installed, the tick ends with no state change.
                    return@run Unit
                }
                val foreground = try {
                    val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    @Suppress("DEPRECATION")
                    val runningTasks = am.getRunningTasks(Int.MAX_VALUE)
                    runningTasks != null && runningTasks.any {
                        it.baseActivity?.packageName == "com.melrizo.playe2" &&
                            it.baseActivity?.className == "com.melrizo.player.view.main.MainActivity"
                    }
                } catch (e: Exception) {
                    EventLogger.logStringAndStringAndStringAndString(
                        Tag.PROC, EventCode.WD_FIRE, Level.ERROR, "ev", "probe_failed", "cause", e.javaClass.simpleName)
                    true // a failed probe counts as running
                }
                val now = SystemClock.elapsedRealtime()
                val downSince = instance.lastRebootMs
                val lastTrackedAt = instance.startedAtMs
                val stallCount = instance.stallCount
                // Worked case: down for 400 s, stallCount 1, last track 500 s ago; 400 s is at
                // least 300 s and under 3600 s, the spacing is min(2·300, 1800) = 600 s, and 500 s
                // is under 600 s, so the result is Defer.
                val decision = if (foreground) {
                    if (downSince != null) WatchdogDecision.Recovered else WatchdogDecision.Defer
                } else if (downSince != null) {
                    val downMs = now - downSince
                    val downSec = downMs / 1000
                    if (downSec >= 3600L) {
                        RebootEvent(downSec)
                    } else if (downMs >= 300L * 1000) {
                        // tracking again is held back by a delay that doubles per event, capped at 1800 s
                        if (lastTrackedAt != null &&
                            now - lastTrackedAt < Math.min((1L shl stallCount) * 300L, 1800L) * 1000
                        ) {
                            WatchdogDecision.Defer
                        } else {
                            TrackEvent(stallCount + 1, downSec)
                        }
                    } else {
                        WatchdogDecision.Defer
                    }
                } else {
                    // The first tick without the player only stamps the start of the outage; any
                    // action waits for a later tick.
                    WatchdogDecision.MarkDown
                }
                when (decision) {
                    WatchdogDecision.Defer -> { }
                    WatchdogDecision.Recovered -> {
                        val downSec = instance.lastRebootMs?.let { (now - it) / 1000 } ?: -1L
                        EventLogger.logStringAndStringAndStringAndLong(
                            Tag.PROC, EventCode.WD_FIRE, Level.WARN, "ev", "recovered", "downSec", downSec)
                        // Clearing all three fields means the next outage starts over with the
                        // shortest spacing.
                        instance.lastRebootMs = null
                        instance.startedAtMs = null
                        instance.stallCount = 0
                    }
                    WatchdogDecision.MarkDown -> {
                        instance.lastRebootMs = now
                    }
                    is RebootEvent -> {
                        // Nothing is reset here; the state stays as is while the reboot is
                        // requested.
                        EventLogger.logStringAndLong(
                            Tag.PROC, EventCode.REBOOT_REQ, "cause", "player_watchdog", "downSec", decision.elapsedSec)
                        instance.analytics.reportPlayerWdTriggered(decision.elapsedSec)
                        instance.app.rebootWithReason("player_watchdog")
                    }
                    is TrackEvent -> {
                        EventLogger.logWithTwoLongs(
                            Tag.PROC, EventCode.WD_FIRE, Level.WARN, "ev", "tracked", "downSec", decision.elapsedSec, "n", instance.stallCount.toLong())
                        instance.analytics.reportPlayerWdTriggered(decision.elapsedSec)
                        instance.startedAtMs = now
                        instance.stallCount = decision.newTrackCount
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            Unit
        }
        // Here startedAtMs is the last heartbeat and lastRebootMs is the stall start. A probe is
        // posted to the handler on every tick, but this decision uses values read before the probe
        // can run.
        9 -> run {
            val instance = target as RebootWatchdog
            if (instance.running) {
                val now = SystemClock.elapsedRealtime()
                val startedAt = instance.startedAtMs
                instance.handler.post { instance.probeUiAlive() }
                val stallStart = instance.lastRebootMs
                val stallCount = instance.stallCount
                val thresholdsMs = RebootWatchdog.thresholdsMs
                val sinceHeartbeat = now - startedAt
                // A heartbeat younger than 20 s counts as healthy; if a stall was marked, it is
                // cleared.
                val decision = if (sinceHeartbeat < 10000L * 2) {
                    if (stallStart != null) UiWatchdogDecision.StopHeartbeat else UiWatchdogDecision.Heartbeat
                } else if (stallStart == null) {
                    // now minus sinceHeartbeat equals startedAt, so the stall is dated from the
                    // last heartbeat, not from when it was detected.
                    MarkStallStart(now - sinceHeartbeat)
                } else {
                    val stallMs = now - stallStart
                    val stallSec = stallMs / 1000
                    if (stallMs >= 1800000L) {
                        Reboot(stallSec)
                    } else if (stallCount < thresholdsMs.size &&
                        stallMs >= (thresholdsMs[stallCount] as Number).toLong()
                    ) {
                        Track(stallCount + 1, stallSec)
                    } else {
                        UiWatchdogDecision.Heartbeat
                    }
                }
                when (decision) {
                    UiWatchdogDecision.Heartbeat -> { }
                    UiWatchdogDecision.StopHeartbeat -> {
                        // The fallback to now gives 0 when no stall start is set.
                        val stallMs = now - (instance.lastRebootMs ?: now)
                        EventLogger.logStringAndStringAndStringAndStringAndLong(
                            Tag.PROC, EventCode.WD_FIRE, Level.WARN, "ev", "recovered", "who", "ui", "stallMs", stallMs)
                        instance.lastRebootMs = null
                        instance.stallCount = 0
                    }
                    is MarkStallStart -> {
                        instance.lastRebootMs = decision.stallStartMs
                    }
                    is Reboot -> {
                        EventLogger.logStringAndLong(
                            Tag.PROC, EventCode.REBOOT_REQ, "cause", "ui_watchdog", "stallSec", decision.totalStallSec)
                        instance.analytics.reportUiWdTriggered(decision.totalStallSec)
                        instance.app.rebootWithReason("ui_watchdog")
                    }
                    is Track -> {
                        EventLogger.logStringAndStringAndStringAndLongAndString(
                            Tag.PROC, EventCode.WD_FIRE, Level.WARN, "tracked", "who", "ui", "stallSec", decision.totalStallSec, "idx", instance.stallCount.toLong())
                        instance.analytics.reportUiWdTriggered(decision.totalStallSec)
                        // thresholdIndex is stallCount + 1, so the next tick compares against the
                        // following threshold.
                        instance.stallCount = decision.thresholdIndex
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
                Unit
            } else Unit
        }
        else -> null
    }
}
