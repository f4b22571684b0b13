/*
 * Implements the steps of VPN health monitoring as one Function1 selected by kind, and every step
 * reads and mutates fields of the same SecureLinkController. Kinds 1, 3 and 6 sample the tunnel's
 * handshake age, each with its own sentinel. Kinds 2, 4 and 7 consume such samples: they report
 * status, run the health tick, and decide whether a placement has finished. The health tick in
 * kind 4 drives two state machines, the UDP/TCP transport choice in transportState and the stall
 * escalation in backoff. A restart hands control to VpnHealthTask kind 2 or to this class's kind
 * 5, depending on whether the consent request completes or fails.
 */
package app.connectivity;

import android.os.SystemClock;

import com.melrizo.androidutils.data.entity.VpnConfig;
import com.melrizo.androidutils.service.Transport;
import com.melrizo.androidutils.service.TransportAction;
import com.melrizo.androidutils.service.TransportMode;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import app.logging.EventLogger;

import comms.BackoffTable;

import components.Container;

import kotlin.jvm.functions.Function1;

import io.reactivex.internal.observers.CallbackCompletableObserver;
import io.reactivex.internal.subscribers.LambdaSubscriber;
import io.reactivex.internal.subscriptions.SubscriptionHelper;

import java.util.Objects;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;

import kotlin.Unit;

import io.reactivex.CompletableSource;
import io.reactivex.functions.Consumer;

/**
 * Handles handshake-age ticks, stall recovery decisions, and restart orchestration.
 *
 * A handshake older than 180 seconds is stale. Stale rounds one and two restart the tunnel,
 * round three switches transport or reprovisions, later rounds back off.
 */
public final class VpnHealthHandler implements Function1 {
    /**
     * Set once at construction and the only thing that picks the branch; unlisted kinds run the
     * placement watch-error branch.
     */
    public final int kind;
    public final SecureLinkController vpn;

    public VpnHealthHandler(SecureLinkController secureLinkController, int kind) {
        this.kind = kind;
        this.vpn = secureLinkController;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                {
                    String url = (String) obj;
                    // Kind 0 maps a URL to a RelayBridge whose config supplier is bound to this
                    // same controller.
                    return new RelayBridge(url, new ConfigSupplier(this.vpn, 2));
                }
            case 1:
                {
                    Container container = this.vpn.tunnel;
                    // Kind 1 answers -1 when there is no tunnel or the tunnel has no handshake age
                    // yet; kind 4 skips any tick carrying -1.
                    Long age = -1L;
                    if (container != null) {
                        Long handshakeAge = container.handshakeAgeSeconds();
                        if (handshakeAge != null) {
                            age = handshakeAge;
                        }
                    }
                    return age;
                }
            case 2:
                {
                    long age = (Long) obj;
                    SecureLinkController controller = this.vpn;
                    // Status is reported on every sample, but the ADB watchdog is dropped only
                    // once vpnStatus reads connected. VpnStatusCallback commits that field, so it
                    // reflects the last accepted report, not this one.
                    controller.reportStatus(age);
                    if (Objects.equals(controller.vpnStatus, "connected")) {
                        LambdaSubscriber watchdog = controller.adbWatchdog;
                        if (watchdog != null) {
                            SubscriptionHelper.cancel(watchdog);
                        }
                        controller.adbWatchdog = null;
                    }
                    return Unit.INSTANCE;
                }
            case 3:
                {
                    Container container = this.vpn.tunnel;
                    boolean present = container != null;
                    Long handshakeAge = container != null ? container.handshakeAgeSeconds() : null;
                    // Unlike kind 1, kind 3 treats a missing tunnel or a negative age as
                    // Long.MAX_VALUE, fully stale, and keeps -1 for a tunnel with no age. No
                    // tunnel gives MAX_VALUE, a null age gives -1, age -5 gives MAX_VALUE, and age
                    // 42 gives 42.
                    return Long.valueOf(present ? handshakeAge != null ? handshakeAge.longValue() >= 0 ? handshakeAge.longValue() : Long.MAX_VALUE : -1L : Long.MAX_VALUE);
                }
            case 4:
                {
                    long age = (Long) obj;
                    SecureLinkController controller = this.vpn;
                    // A tick counts only while the VPN is active and the age is known; healthTicks
                    // rises only on counted ticks.
                    if (controller.vpnActive && age != -1L) {
                        controller.reportStatus(age);
                        int tick = ++controller.healthTicks;
                        // 180 s is the stale threshold, inclusive: age 180 is healthy, 181 is
                        // stale.
                        if (age <= 180L) {
                            StallStats stallStats = controller.backoff;
                            // A healthy tick after any stall round or backoff logs recovery and
                            // clears round, level and pause together. The next stall then starts
                            // again at round 1 with the shortest delay.
                            if (stallStats.round > 0 || stallStats.backoffLevel > 0) {
                                EventLogger.emitTextValueValue(Tag.NET, EventCode.VPN_HEALTH, "to", "recovered", "age_s", age, "level", stallStats.backoffLevel);
                                StallStats resetStats = controller.backoff;
                                resetStats.round = 0;
                                resetStats.backoffLevel = 0;
                                resetStats.pausedUntilMs = 0L;
                            } else if (tick % 5 == 0) {
                                EventLogger.logTextValue(Tag.NET, EventCode.VPN_HEALTH, Level.DEBUG, "to", "ok", "age_s", age);
                            }
                            // On a healthy tick, probing means a UDP probe is in flight. A good
                            // handshake during the probe commits UDP. On TCP in AUTO mode, a new
                            // probe starts only after the one-hour TCP hold has expired.
                            TransportState transportState = controller.transportState;
                            // now is sampled once per healthy tick and serves both the hold check
                            // and the probe deadline.
                            long now = SystemClock.elapsedRealtime();
                            TransportAction action;
                            if (transportState.probing) {
                                transportState.probing = false;
                                transportState.transport = Transport.UDP;
                                action = TransportAction.COMMIT_UDP;
                            } else if (transportState.transport == Transport.TCP && transportState.modeSetting.get() == TransportMode.AUTO) {
                                // tcpHoldUntilMs is set one hour ahead whenever TCP is chosen, so
                                // AUTO mode keeps TCP until then.
                                if (now < transportState.tcpHoldUntilMs) {
                                    action = TransportAction.NONE;
                                } else {
                                    // Probe UDP again once the TCP hold has expired
                                    transportState.probing = true;
                                    transportState.transport = Transport.UDP;
                                    // The probe gets 30 s; if the handshake is still stale past
                                    // probeDeadlineMs, the stale branch reverts to TCP.
                                    transportState.probeDeadlineMs = now + 30000L;
                                    action = TransportAction.PROBE_UDP;
                                }
                            } else {
                                action = TransportAction.NONE;
                            }
                            // onTransportAction runs on every healthy tick, even when the action
                            // is NONE.
                            controller.onTransportAction(action);
                        } else {
                            long now = SystemClock.elapsedRealtime();
                            TransportState transportState = controller.transportState;
                            boolean probing = transportState.probing;
                            // While a UDP probe is in flight, stale ticks never escalate. Before
                            // the deadline nothing happens; after it the transport reverts to TCP
                            // and a new one-hour (3600000 ms) TCP hold starts.
                            if (probing) {
                                TransportAction action;
                                if (!probing) {
                                    action = TransportAction.NONE;
                                } else if (now < transportState.probeDeadlineMs) {
                                    action = TransportAction.NONE;
                                } else {
                                    transportState.probing = false;
                                    transportState.transport = Transport.TCP;
                                    transportState.tcpHoldUntilMs = now + 3600000L;
                                    action = TransportAction.REVERT_TO_TCP;
                                }
                                controller.onTransportAction(action);
                            } else {
                                StallStats stallStats = controller.backoff;
                                // pausedUntilMs is the elapsedRealtime end of a backoff pause.
                                // Integer division truncates, so 1999 ms left logs left_s 1.
                                long pausedUntil = stallStats.pausedUntilMs;
                                if (now < pausedUntil) {
                                    EventLogger.logTextValueValue(Tag.NET, EventCode.VPN_HEALTH, Level.DEBUG, "to", "paused", "left_s", (pausedUntil - now) / 1000, "level", stallStats.backoffLevel);
                                } else {
                                    Tag tag = Tag.NET;
                                    EventCode event = EventCode.VPN_HEALTH;
                                    Level level = Level.WARN;
                                    // The round is logged as round + 1 before the increment,
                                    // so it matches the round chosen below.
                                    EventLogger.logTextValueValue(tag, event, level, "to", "stale", "age_s", age, "round", stallStats.round + 1);
                                    VpnConfig vpnConfig = controller.config;
                                    String deviceUuid = controller.deviceUuid;
                                    // Escalation needs both the cached config and the device UUID;
                                    // without either, the stall is logged as unrecoverable and
                                    // only the handshake check is cancelled.
                                    if (vpnConfig != null && deviceUuid != null) {
                                        // Rounds 1-2 restart, round 3 reprovisions, later rounds back off
                                        StallStats stats = controller.backoff;
                                        long stallNow = SystemClock.elapsedRealtime();
                                        boolean paused = stallNow < stats.pausedUntilMs;
                                        Escalation reprovision = Escalation.REPROVISION;
                                        Escalation restart = Escalation.RESTART;
                                        Object step;
                                        if (paused) {
                                            step = null;
                                        } else {
                                            // Trace from a cleared state: stale rounds 1 and 2
                                            // restart, round 3 reprovisions, and round 4 backs off
                                            // with delaysSeconds[min(level, 3)] at level 0, then
                                            // round resets. Level 4 and above keep using index 3.
                                            int round = stats.round + 1;
                                            stats.round = round;
                                            int stallLevel = stats.backoffLevel;
                                            if (round <= 2) {
                                                step = restart;
                                            } else if (round == 3) {
                                                step = reprovision;
                                            } else {
                                                step = new BackoffDelay(BackoffTable.delaysSeconds[Math.min(stallLevel,
                                                        3)]);
                                            }
                                            if (step instanceof BackoffDelay) {
                                                // For example, a 60 s delay pauses until stallNow +
                                                // 60000 ms. Resetting round makes the cycle
                                                // restart at round 1 once the pause ends.
                                                stats.pausedUntilMs = ((BackoffDelay) step).seconds * 1000L + stallNow;
                                                // Each backoff raises backoffLevel, so the next
                                                // cycle's delay reads the following table entry
                                                // until the index caps at 3; only a healthy tick
                                                // lowers it, back to 0.
                                                stats.backoffLevel++;
                                                stats.round = 0;
                                            }
                                        }
                                        if (step != null) {
                                            // step is compared with equals against the two
                                            // Escalation constants; any other non-null step is a
                                            // BackoffDelay.
                                            if (step.equals(restart)) {
                                                // round has already been incremented, so the
                                                // attempt reads 1 or 2 out of a max of 2.
                                                EventLogger.logTextValueValue(tag, event, level, "to", "restarting", "attempt", controller.backoff.round, "max", 2L);
                                                // The old handshake check is cancelled and the
                                                // tunnel stopped before consent is requested for the
                                                // cached config.
                                                controller.cancelHandshakeCheck();
                                                controller.stopTunnel();
                                                CompletableSource consent = controller.requestVpnConsent(vpnConfig);
                                                // On completion, VpnHealthTask kind 2 logs restarted
                                                // and schedules a handshake check with 60. On error,
                                                // kind 5 of this class logs and schedules the same
                                                // check, so health checks resume either way.
                                                VpnHealthTask onRestarted = new VpnHealthTask(controller, 2);
                                                VpnHealthHandler onRestartFailed = new VpnHealthHandler(controller, 5);
                                                Consumer<Throwable> errorConsumer = onRestartFailed::invoke;
                                                CallbackCompletableObserver observer = new CallbackCompletableObserver(errorConsumer,
                                                        onRestarted);
                                                consent.subscribe(observer);
                                                // The observer joins the controller's disposables,
                                                // so it is disposed along with them.
                                                controller.disposables.add(observer);
                                            } else if (step.equals(reprovision)) {
                                                TransportState switchState = controller.transportState;
                                                long switchNow = SystemClock.elapsedRealtime();
                                                TransportAction action;
                                                // Reprovision first tries a transport switch. A mode
                                                // other than AUTO changes nothing. In AUTO, TCP goes
                                                // back to UDP with the hold cleared, and UDP moves
                                                // to TCP with a one-hour hold only when
                                                // tcpFallbackAllowed is true.
                                                if (switchState.modeSetting.get() != TransportMode.AUTO) {
                                                    action = TransportAction.NONE;
                                                } else {
                                                    Transport current = switchState.transport;
                                                    Transport tcp = Transport.TCP;
                                                    if (current == tcp) {
                                                        switchState.transport = Transport.UDP;
                                                        switchState.probing = false;
                                                        switchState.tcpHoldUntilMs = 0L;
                                                        action = TransportAction.REVERT_TO_UDP;
                                                    } else if (!(Boolean) switchState.tcpFallbackAllowed.get()) {
                                                        action = TransportAction.NONE;
                                                    } else {
                                                        switchState.transport = tcp;
                                                        switchState.probing = false;
                                                        switchState.tcpHoldUntilMs = switchNow + 3600000L;
                                                        action = TransportAction.SWITCH_TO_TCP;
                                                    }
                                                }
                                                controller.onTransportAction(action);
                                                // Only a fresh switch to TCP replaces
                                                // reprovisioning; NONE and REVERT_TO_UDP both go on
                                                // to reprovision.
                                                if (action != TransportAction.SWITCH_TO_TCP) {
                                                    EventLogger.logTextText(tag, event, level, "to", "reprovisioning", "reason", "restarts_exhausted");
                                                    controller.cancelHandshakeCheck();
                                                    LambdaSubscriber watchdog = controller.adbWatchdog;
                                                    if (watchdog != null) {
                                                        SubscriptionHelper.cancel(watchdog);
                                                    }
                                                    controller.adbWatchdog = null;
                                                    // Cached config, key, session, tunnel and stored
                                                    // config are all dropped before activate, so
                                                    // activation starts with no config in the
                                                    // controller.
                                                    controller.config = null;
                                                    controller.publicKey = null;
                                                    controller.resetSession();
                                                    controller.stopTunnel();
                                                    controller.clearStoredConfig();
                                                    // activate receives the device UUID captured before
                                                    // the fields were cleared.
                                                    controller.activate(deviceUuid);
                                                }
                                            } else {
                                                if (!(step instanceof BackoffDelay)) {
                                                    throw new NoWhenBranchMatchedException();
                                                }
                                                // Backoff only logs here; the pause itself is
                                                // already recorded in stats.
                                                EventLogger.logTextValueValue(tag, event, level, "to", "backoff", "delay_s", ((BackoffDelay) step).seconds, "level", controller.backoff.backoffLevel);
                                            }
                                        }
                                    } else {
                                        EventLogger.logTextText(tag, event, Level.ERROR, "to", "unrecoverable", "reason", "no_config");
                                        controller.cancelHandshakeCheck();
                                    }
                                }
                            }
                        }
                    }
                    return Unit.INSTANCE;
                }
            case 5:
                {
                    Throwable error = (Throwable) obj;
                    EventLogger.logTextTextText(Tag.NET, EventCode.VPN_HEALTH, Level.ERROR, "to", "failed", "reason", "restart", "cause", error.getClass().getSimpleName());
                    // A failed restart still schedules a handshake check with 60, the same as a
                    // successful one, so monitoring continues.
                    this.vpn.scheduleHandshakeCheck(60L);
                    return Unit.INSTANCE;
                }
            case 6:
                {
                    SecureLinkController controller = this.vpn;
                    Container container = controller.tunnel;
                    Long handshakeAge = container != null ? container.handshakeAgeSeconds() : null;
                    // First is true only when a tunnel exists and is not pendingTunnel; second is
                    // its handshake age, or -1 when there is no tunnel or no age.
                    return new Pair<>(Boolean.valueOf(container != null && container != controller.pendingTunnel), Long.valueOf(container != null ? handshakeAge != null ? handshakeAge.longValue() : -1L : -1L));
                }
            case 7:
                {
                    Pair pair = (Pair) obj;
                    // replaced and age come from the Pair that kind 6 builds.
                    boolean replaced = (Boolean) pair.getFirst();
                    long age = ((Number) pair.getSecond()).longValue();
                    SecureLinkController controller = this.vpn;
                    // Without a placement callback there is no placement to finish, so the sample
                    // is ignored.
                    if (controller.placementCallback == null) {
                        return Unit.INSTANCE;
                    }
                    if (!controller.vpnActive) {
                        controller.finishPlacement("error", false);
                    } else if (replaced && controller.config != null && age >= 0) {
                        // Elapsed placement seconds at least the handshake age means the last
                        // handshake came at or after the placement began. For example, a placement
                        // started 90 s ago with age 30 gives 90 >= 30, so it finishes as moved.
                        if ((SystemClock.elapsedRealtime() - controller.placementStartMs) / 1000 >= age) {
                            controller.finishPlacement("moved", true);
                        }
                    }
                    return Unit.INSTANCE;
                }
            default:
                {
                    Throwable error = (Throwable) obj;
                    EventLogger.logTextTextText(Tag.NET, EventCode.VPN_STATE, Level.WARN, "ev", "placement", "reason", "watch_error", "cause", error.getClass().getSimpleName());
                    // Any watch error ends the placement as error, never as moved.
                    this.vpn.finishPlacement("error", false);
                    return Unit.INSTANCE;
                }
        }
    }
}
