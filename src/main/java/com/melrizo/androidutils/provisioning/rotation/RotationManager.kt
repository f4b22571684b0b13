package com.melrizo.androidutils.provisioning.rotation

import com.melrizo.androidutils.helper.EnterpriseWifiStatus
import com.melrizo.optlog.EventCode
import com.melrizo.optlog.Level
import com.melrizo.optlog.Tag

import app.logging.EventLogger

import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Watches a just-applied enterprise Wi-Fi profile per SSID. A watchdog polls
 * the live Wi-Fi state until the SSID connects, a failure is detected or the
 * timeout elapses, then either commits the change (drops the escrow) or rolls
 * back to the escrowed snapshot.
 *
 * Outcomes:
 *
 *   - connected to the SSID with state COMPLETED → OK
 *   - failure code from the status probe, or a
 *     status from the auth-failure probe          → FAILURE
 *   - silence past the watchdog                   → TIMEOUT
 *   - else                                        → still connecting; keep ticking
 *
 * FAILURE and TIMEOUT re-apply the escrowed payload when an escrow exists;
 * without one the snapshot is deleted.
 */
class RotationManager @JvmOverloads constructor(
    private val wifiStateProbe: () -> WifiState,
    private val statusProbe: () -> Triple<String?, String?, String?>,
    private val snapshotStore: RotationSnapshotStore,
    private val rollbackApplier: (payloadJson: String) -> Unit,
    /** Called once per terminal [Resolution] of a watchdog. */
    private val onResolution: (String, Resolution) -> Unit = { _, _ -> },
    /**
     * Optional auth-failure detector, called on every tick before the
     * silence-timeout check. A non-null status is remembered for the SSID
     * and ends the watchdog with [Outcome.FAILURE].
     */
    private val authFailureProbe: (ssid: String) -> EnterpriseWifiStatus? = { null },
    /** Status sink, called for every terminal resolution with the resulting [EnterpriseWifiStatus]. */
    private val onStatus: (String, EnterpriseWifiStatus) -> Unit = { _, _ -> },
    /** Called with every terminal watchdog [Outcome], paired with the SSID. */
    private val onOutcome: (String, Outcome) -> Unit = { _, _ -> },
    private val scheduler: Scheduler = Schedulers.computation(),
    private val pollIntervalMs: Long = POLL_INTERVAL_MS,
    private val timeoutMs: Long = WATCHDOG_TIMEOUT_MS,
) {

    /** Outcome of one watchdog tick; terminal outcomes are passed to [onOutcome]. */
    enum class Outcome(val label: String) {
        /** Connected to the target SSID with supplicant state COMPLETED. */
        OK("ok"),

        /** A failure code or an auth-failure status was reported. */
        FAILURE("failure"),

        /** Watchdog deadline elapsed without a connection. */
        TIMEOUT("timeout"),

        /** Still connecting; polling continues. */
        ONGOING("ongoing");

        val isTerminal: Boolean
            get() = this != ONGOING
    }

    /** Live Wi-Fi state snapshot produced by the probe. */
    data class WifiState(val connectedSsid: String?, val supplicantState: String?)

    /**
     * Terminal resolution recorded per SSID and handed to [onResolution];
     * [wireValue] is logged as `res`.
     */
    enum class Resolution(val wireValue: String) {
        /** Rotation confirmed — escrow dropped. */
        ROTATED("rotated"),

        /** Failure with an escrow — the escrowed payload was re-applied. */
        ROLLED_BACK("rolledBack"),

        /** First install confirmed — escrow dropped. */
        FIRST_INSTALL("firstInstall"),

        /** Failure with no escrow — snapshot deleted. */
        FIRST_INSTALL_FAILED("firstInstallFailed"),
    }

    // These maps are keyed by SSID and shared between callers and the scheduler's thread.
    private val resolutions = ConcurrentHashMap<String, Resolution>()
    private val detectedFailures = ConcurrentHashMap<String, EnterpriseWifiStatus>()
    private val watchdogs = ConcurrentHashMap<String, Disposable>()

    /** Most recent terminal resolution recorded for [ssid], or null until something has resolved. */
    fun lastResolution(ssid: String): Resolution? = resolutions[ssid]

    /**
     * Snapshot has just been persisted; arm the watchdog for [ssid].
     * Disposes any prior watchdog for the same SSID first.
     */
    fun onApplied(ssid: String, transition: RotationSnapshot.Transition) {
        // At most one watchdog runs per SSID. Re-arming cancels the old one before it can resolve,
        // and clears its stale auth failure so it cannot colour this attempt.
        watchdogs.remove(ssid)?.dispose()
        detectedFailures.remove(ssid)
        // Elapsed time is measured from watchdog entry.
        val startMs = scheduler.now(TimeUnit.MILLISECONDS)
        EventLogger.logPairsWithLong(
            Tag.NET, EventCode.ENTWIFI_STATE,
            "to", "applying", "ssid", EventLogger.computeHmac("ssid", ssid), "t_ms", timeoutMs,
        )
        // Poll on the scheduler until the first terminal outcome.
        val sub = Observable.interval(0L, pollIntervalMs, TimeUnit.MILLISECONDS, scheduler)
            .map(ScheduledRotationCallback(this, ssid, startMs)::invoke)
            .filter { it.isTerminal }
            .firstOrError()
            .subscribe(
                OutcomeCallback(this, startMs, ssid, transition)::invoke,
                { t -> handleWatchdogError(ssid, this, transition, t) },
            )
        watchdogs[ssid] = sub
    }

    private fun watchdogOutcome(startMs: Long, ssid: String, transition: RotationSnapshot.Transition, outcome: Outcome) {
        val latencyMs = scheduler.now(TimeUnit.MILLISECONDS) - startMs
        // This is a second, separate probe call used only for the log. It may differ
        // from the status that evaluate saw, and a probe that throws leaves it null.
        val status = runCatching { statusProbe().first }.getOrNull()
        EventLogger.logFourPairsWithLong(
            Tag.NET, EventCode.ENTWIFI_STATE,
            "to", outcome.label, "ssid", EventLogger.computeHmac("ssid", ssid),
            "status", status, "latencyMs", latencyMs,
        )
        onOutcome(ssid, outcome)
        onWatchdogResolved(ssid, transition, outcome)
        // Removing the finished (disposed) subscription keeps shutdown from disposing it. If
        // onApplied re-armed this SSID meanwhile, the new entry stays.
        watchdogs.computeIfPresent(ssid) { _, sub -> sub.takeUnless { it.isDisposed } }
    }

    private fun watchdogError(ssid: String, transition: RotationSnapshot.Transition, t: Throwable) {
        EventLogger.logThreePairs(
            Tag.NET, EventCode.ENTWIFI_STATE, Level.ERROR,
            "to", "rollback", "ssid", EventLogger.computeHmac("ssid", ssid),
            "cause", t::class.java.simpleName,
        )
        // Interval never completes on its own, so this path is reached only when a
        // probe throws inside evaluate. It is treated as TIMEOUT so that the escrow is
        // still rolled back or the snapshot deleted, and the status is not probed
        // again.
        val outcome = Outcome.TIMEOUT
        onOutcome(ssid, outcome)
        onWatchdogResolved(ssid, transition, outcome)
        watchdogs.computeIfPresent(ssid) { _, sub -> sub.takeUnless { it.isDisposed } }
    }

    /**
     * Re-arms watchdogs for persisted snapshots still inside the timeout;
     * older ones have their escrow dropped.
     */
    fun recoverInFlight() {
        val snapshots = try {
            snapshotStore.all()
        } catch (t: Throwable) {
            // A failed snapshot read is logged and recovery is skipped.
            EventLogger.logThreePairs(
                Tag.NET, EventCode.ENTWIFI_STATE, Level.ERROR,
                "to", "failed", "reason", "snapshot_read",
                "cause", t::class.java.simpleName,
            )
            // Any read failure skips recovery for every SSID, not just one.
            return
        }
        if (snapshots.isEmpty()) return
        val nowMs = scheduler.now(TimeUnit.MILLISECONDS)
        snapshots.forEach { snap ->
            val age = nowMs - snap.appliedAt
            // appliedAt is compared against the scheduler clock, so both must share a time base.
            // For example, appliedAt 10 000 and now 75 000 give age 65 000 ≥ 60 000, so the escrow
            // is dropped without rollback.
            if (age >= timeoutMs) {
                EventLogger.logPairsWithLong(
                    Tag.NET, EventCode.ENTWIFI_STATE,
                    "to", "escrow_dropped", "ssid", EventLogger.computeHmac("ssid", snap.ssid), "ageMs", age,
                )
                snapshotStore.dropEscrow(snap.ssid)
                return@forEach
            }
            EventLogger.logPairsWithLong(
                Tag.NET, EventCode.ENTWIFI_STATE,
                "to", "watchdog_resumed", "ssid", EventLogger.computeHmac("ssid", snap.ssid), "ageMs", age,
            )
            // The resumed watchdog gets a fresh full timeout from now, not the remaining budget.
            // onApplied disposes any existing watchdog, so calling recovery twice does not
            // double-arm.
            onApplied(snap.ssid, snap.transition)
        }
    }

    fun shutdown() {
        // Disposed watchdogs fire no callbacks, so their snapshots and escrows stay in the store
        // for recoverInFlight. Resolutions and detected failures are kept.
        watchdogs.values.forEach { it.dispose() }
        watchdogs.clear()
    }

    /** One watchdog tick: decides the outcome for [ssid] whose watchdog was armed at [startMs]. */
    private fun evaluate(
        ssid: String,
        startMs: Long,
    ): Outcome {
        val elapsedMs = scheduler.now(TimeUnit.MILLISECONDS) - startMs

        // A known failure code from the status probe ends the watchdog at once.
        val status = statusProbe().first
        // Failure codes are checked before the connection test, so a listed code ends in FAILURE
        // even while the SSID reports COMPLETED.
        if (status in FAILURE_CODES) {
            return Outcome.FAILURE
        }

        val live = wifiStateProbe()
        if (live.connectedSsid == ssid && live.supplicantState == "COMPLETED") {
            return Outcome.OK
        }

        // A probe-detected auth failure beats the silence timeout because
        // it carries the precise reason; it is kept for the resolution.
        val detected = authFailureProbe(ssid)
        // This is reached only when not yet connected, so a stored auth failure never overrides an
        // OK.
        if (detected != null) {
            detectedFailures[ssid] = detected
            return Outcome.FAILURE
        }

        // Timeout is checked last, so a connection or failure seen on the deadline tick still
        // wins. With the defaults, ticks land at 0, 5 000 … 60 000 ms, and the tick at 60 000 is
        // the first that can time out, after 12 ONGOING ticks.
        if (elapsedMs >= timeoutMs) return Outcome.TIMEOUT
        return Outcome.ONGOING
    }

    /**
     * Terminal hook. Commits on OK; on FAILURE / TIMEOUT re-applies the
     * escrowed payload, or deletes the snapshot when no escrow exists.
     * The resolution is reported via [onResolution] and the resulting
     * status via [onStatus].
     */
    private fun onWatchdogResolved(
        ssid: String,
        transition: RotationSnapshot.Transition,
        outcome: Outcome,
    ) {
        when (outcome) {
            Outcome.OK -> {
                // Success: discard the rollback target.
                snapshotStore.dropEscrow(ssid)
                val resolution = when (transition) {
                    RotationSnapshot.Transition.FIRST_INSTALL -> Resolution.FIRST_INSTALL
                    RotationSnapshot.Transition.ROTATED -> Resolution.ROTATED
                }
                resolutions[ssid] = resolution
                EventLogger.logThreePairsPlain(
                    Tag.NET, EventCode.ENTWIFI_STATE,
                    "to", "committed", "ssid", EventLogger.computeHmac("ssid", ssid), "res", resolution.wireValue,
                )
                onResolution(ssid, resolution)
                onStatus(ssid, EnterpriseWifiStatus.OK)
            }
            Outcome.FAILURE, Outcome.TIMEOUT -> {
                // A probe-detected failure wins over the generic NO_RESPONSE.
                val cause = detectedFailures[ssid] ?: EnterpriseWifiStatus.NO_RESPONSE
                val escrow = snapshotStore.loadEscrow(ssid)
                if (escrow == null) {
                    // No escrow: delete the snapshot so recovery doesn't
                    // re-fire for the failed attempt.
                    snapshotStore.delete(ssid)
                    val resolution = Resolution.FIRST_INSTALL_FAILED
                    resolutions[ssid] = resolution
                    EventLogger.logThreePairs(
                        Tag.NET, EventCode.ENTWIFI_STATE, Level.ERROR,
                        "to", "failed", "ssid", EventLogger.computeHmac("ssid", ssid), "reason", "no_escrow",
                    )
                    onResolution(ssid, resolution)
                    onStatus(ssid, cause)
                    return
                }
                EventLogger.logPairsAndLong(
                    Tag.NET, EventCode.ENTWIFI_STATE, Level.ERROR,
                    "to", "escrow", "ssid", EventLogger.computeHmac("ssid", ssid), "at", escrow.appliedAt,
                )
                val rollbackOk = try {
                    rollbackApplier(escrow.payloadJson)
                    true
                } catch (t: Throwable) {
                    // A failing rollback must not break the watchdog bookkeeping.
                    EventLogger.logThreePairs(
                        Tag.NET, EventCode.ENTWIFI_STATE, Level.ERROR,
                        "to", "failed", "ssid", EventLogger.computeHmac("ssid", ssid), "cause", t::class.java.simpleName,
                    )
                    false
                }
                // The snapshot is restored only after a successful re-apply. After a failed one,
                // the escrow stays in the store.
                if (rollbackOk) snapshotStore.restoreFromEscrow(ssid)
                // The resolution is ROLLED_BACK whether or not the rollback applied. Only the
                // reported status differs.
                val resolution = Resolution.ROLLED_BACK
                resolutions[ssid] = resolution
                if (rollbackOk) {
                    EventLogger.logThreePairsPlain(
                        Tag.NET, EventCode.ENTWIFI_STATE,
                        "to", "rollback", "ssid", EventLogger.computeHmac("ssid", ssid), "res", "rolledBack",
                    )
                    onResolution(ssid, resolution)
                    // Previous profile is back in service — report OK.
                    onStatus(ssid, EnterpriseWifiStatus.OK)
                } else {
                    onResolution(ssid, resolution)
                    onStatus(ssid, cause)
                }
            }
            // The filter passes only terminal outcomes, so ONGOING never reaches this point.
            Outcome.ONGOING -> Unit // no terminal hook fires
        }
    }

    companion object {
        /** One watchdog tick ([ScheduledRotationCallback]). */
        @JvmStatic
        fun onEvaluateTick(manager: RotationManager, ssid: String, startMs: Long, tick: Long): Outcome =
            manager.evaluate(ssid, startMs)

        /** The watchdog's terminal outcome ([OutcomeCallback]). */
        @JvmStatic
        fun onWatchdogOutcome(manager: RotationManager, startMs: Long, ssid: String, transition: RotationSnapshot.Transition, outcome: Outcome) =
            manager.watchdogOutcome(startMs, ssid, transition, outcome)

        /** The watchdog's error. */
        @JvmStatic
        fun handleWatchdogError(ssid: String, manager: RotationManager, transition: RotationSnapshot.Transition, t: Throwable) =
            manager.watchdogError(ssid, transition, t)

        const val POLL_INTERVAL_MS = 5_000L

        /** Budget for the live connection to the SSID after the profile was applied. */
        const val WATCHDOG_TIMEOUT_MS = 60_000L

        /** Status codes from [statusProbe] that fail the watchdog immediately. */
        private val FAILURE_CODES: Set<String> = setOf(
            "bad_credentials",
            "expired_cert",
            "ca_validation_failed",
            "radius_rejected",
            "no_response",
            "clock_skew",
            "cert_unusable",
        )
    }
}
