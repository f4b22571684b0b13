/*
 * Decides pairing from each device-info response and steers the ConfigPoller it shares with the
 * poll stream. A non-empty response with a non-empty account id marks the poller paired, cancels
 * the poll subscription, applies the response's polling interval, hands the response to onPaired
 * and starts config polling. Any other response goes to onUnpaired when non-empty, and may restart
 * pairing polls at the slower interval. Any exception is logged as a parse failure and swallowed,
 * so the probe always returns Unit.
 */
package app.connectivity;

import android.os.SystemClock;

import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import app.logging.EventLogger;

import comms.MapCallback;

import io.reactivex.internal.subscribers.LambdaSubscriber;
import io.reactivex.internal.subscriptions.SubscriptionHelper;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Handles pairing-probe responses and the slow-poll fallback.
 *
 * Once a response carries an account id the device counts as paired; otherwise polling at 4s
 * falls back to 30s after five minutes unpaired.
 */
public final class PairingProbe implements Function1 {
    public final long intervalMs;
    public final ConfigPoller state;
    public final MapCallback onPaired;
    public final String source;
    public final MapCallback onUnpaired;

    public PairingProbe(long intervalMs, ConfigPoller configPoller, MapCallback onPaired, String source, MapCallback onUnpaired) {
        this.intervalMs = intervalMs;
        this.state = configPoller;
        this.onPaired = onPaired;
        this.source = source;
        this.onUnpaired = onUnpaired;
    }

    @Override
    public final Object invoke(Object obj) {
        long interval = this.intervalMs;
        ConfigPoller configPoller = this.state;
        MapCallback mapCallback = this.onPaired;
        String src = this.source;
        MapCallback actionHandler = this.onUnpaired;
        Map response = (Map) obj;
        try {
            Object accountValue = response.get("accountId");
            // A missing key or a null value gives null; any other value, string or not, is used
            // through toString.
            String accountId = accountValue != null ? accountValue.toString() : null;
            Tag tag = Tag.MDM;
            EventCode event = EventCode.PAIR_STATE;
            // The account id reaches the log only as computeHmac output.
            EventLogger.logTextTextValue(tag, event, Level.DEBUG, "ev", "probe", "acct", EventLogger.computeHmac("account", accountId), "intervalMs", interval);
            // An empty map, which FetchMapper emits when a fetch fails, never counts as paired.
            if (!response.isEmpty() && accountId != null && accountId.length() != 0) {
                EventLogger.emitTextText(tag, event, "to", "paired", "acct", EventLogger.computeHmac("account", accountId));
                configPoller.paired = true;
                // The poll subscription is cancelled before config polling begins.
                LambdaSubscriber lambdaSubscriber = configPoller.pollSubscriber;
                if (lambdaSubscriber != null) {
                    SubscriptionHelper.cancel(lambdaSubscriber);
                }
                configPoller.updatePollingInterval(response);
                mapCallback.invoke(response);
                configPoller.pollConfig(src, mapCallback);
                return Unit.INSTANCE;
            }
            if (!response.isEmpty()) {
                actionHandler.invoke(response);
            }
            long elapsed = SystemClock.elapsedRealtime() - configPoller.pairingStartTime;
            // Only the 4 s poll can slow down. Elapsed 299999 ms keeps 4000, while elapsed 300000
            // ms gives 30000 and re-polls at 30 s. A probe already running at 30000 never
            // re-polls.
            if (interval == 4000L && (elapsed >= 300000L ? 30000L : 4000L) == 30000L) {
                EventLogger.emitTextValueValue(tag, event, "to", "unpaired_slow", "elapsedMs", elapsed, "intervalMs", 30000L);
                configPoller.pollPairing(src, 30000L, actionHandler, mapCallback);
                return Unit.INSTANCE;
            }
            return Unit.INSTANCE;
        } catch (Exception e) {
            EventLogger.emitTextTextText(Tag.MDM, EventCode.API_CALL, "op", "deviceConfig", "phase", "parse", "cause", e.getClass().getSimpleName());
            return Unit.INSTANCE;
        }
    }
}
