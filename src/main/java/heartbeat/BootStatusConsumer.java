package heartbeat;

import comms.UtilsAnalytics;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Takes the boot's clock readiness and reports it with the last heartbeat time read at boot. */
public final class BootStatusConsumer implements Function1<Boolean, Unit> {
    public final UtilsAnalytics analytics;
    public final long lastHeartbeatTs;

    public BootStatusConsumer(UtilsAnalytics analytics, long lastHeartbeatTs) {
        this.analytics = analytics;
        this.lastHeartbeatTs = lastHeartbeatTs;
    }

    @Override
    public Unit invoke(Boolean clockReady) {
        analytics.reportBoot(clockReady, lastHeartbeatTs);
        return Unit.INSTANCE;
    }
}
