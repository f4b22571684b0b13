package app.connectivity;

import android.os.SystemClock;

import app.core.ActionHandler;
import app.logging.EventLogger;
import app.rx.FunctionAdapter;
import comms.BackoffPolicy;
import comms.MapCallback;
import com.melrizo.androidutils.data.remote.RemoteApiClient;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Tag;
import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.operators.flowable.FlowableInternalHelper;
import io.reactivex.internal.subscribers.LambdaSubscriber;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import scheduling.SchedulerProvider;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs two independent polling streams, each tracked by its own subscriber field. Restarting one
 * stream replaces only that stream's subscriber. pollingIntervalMs starts at 300000 ms (5
 * minutes).
 */
public final class ConfigPoller {
    private static final long MIN_INTERVAL_MS = 300000L;
    private static final long MAX_INTERVAL_MS = 3600000L;

    public final RemoteApiClient restService;
    public final SchedulerProvider schedulerProvider;
    public final BackoffPolicy jitter;
    /**
     * These fields are volatile so a value written on one thread is seen by other threads.
     * lastFetchTime is compared with SystemClock.elapsedRealtime(), so it must come from that same
     * clock.
     */
    public volatile long pollingIntervalMs;
    public volatile long lastFetchTime;
    public volatile long pairingStartTime;

    public LambdaSubscriber pollSubscriber;
    public LambdaSubscriber intervalSubscriber;
    public boolean paired;

    public ConfigPoller(RemoteApiClient restService, SchedulerProvider schedulerProvider) {
        this.restService = restService;
        this.schedulerProvider = schedulerProvider;
        this.jitter = new BackoffPolicy(2);
        this.pollingIntervalMs = MIN_INTERVAL_MS;
    }

    /**
     * The "pollingInterval" value is read in seconds. A missing or non-numeric value leaves the
     * current interval unchanged. For example, 600 becomes 600000 ms before it is passed with the
     * 300000 and 3600000 limits.
     */
    public final void updatePollingInterval(Map config) {
        Object val = config.get("pollingInterval");
        Number num = null;
        if (val instanceof Number) num = (Number) val;
        if (num != null) {
            long intervalSecs = num.longValue();
            this.pollingIntervalMs = Math.min(Math.max(intervalSecs * 1000, MIN_INTERVAL_MS), MAX_INTERVAL_MS);
        }
    }

    /**
     * This uses the caller's intervalMs, not pollingIntervalMs. Any earlier pollSubscriber is
     * cancelled before the new one is stored, so the field always holds the
     * latest stream.
     */
    public final void pollPairing(String uuid, long intervalMs, MapCallback onUnpaired, MapCallback callback) {
        LambdaSubscriber pollSubscriber = this.pollSubscriber;
        if (pollSubscriber != null) {
            SubscriptionHelper.cancel(pollSubscriber);
        }
        Flowable ticks = Flowable.interval(0L, intervalMs, TimeUnit.MILLISECONDS);
        Flowable scheduledTicks = ticks.onBackpressureDrop().observeOn(schedulerProvider.io());
        FetchMapper fetch = new FetchMapper(this, uuid, 1);
        FunctionAdapter fetchAdapter = new FunctionAdapter(5, fetch);
        Flowable results = scheduledTicks.flatMapSingle(fetchAdapter, false, 1);
        Flowable observed = results.observeOn(schedulerProvider.mainThread());
        PairingProbe resultHandler = new PairingProbe(intervalMs, this, callback, uuid, onUnpaired);
        FunctionAdapter onNext = new FunctionAdapter(29, resultHandler);
        LambdaSubscriber subscriber = new LambdaSubscriber<>(onNext, POLL_FAILED, Functions.EMPTY_ACTION, FlowableInternalHelper.RequestMax.INSTANCE);
        observed.subscribe(subscriber);
        this.pollSubscriber = subscriber;
    }

    /** Logs a poll stream that ended with an error. */
    private static final Consumer<Throwable> POLL_FAILED = error ->
            EventLogger.logThreePairsPlain(Tag.MDM, EventCode.API_CALL, "op", "deviceConfig", "phase", "poll", "cause", error.getClass().getSimpleName());

    public final void pollConfig(String uuid, MapCallback callback) {
        long baseInterval = this.pollingIntervalMs;
        double fraction = jitter.nextFraction();
        // The jitter delay is span times fraction. For example, a span of 300000 and a fraction of
        // 0.25 give a jitterDelay of 75000 ms.
        double span = Math.max(baseInterval, 0L);
        // Keep the jitter fraction within [0, 1]
        if (fraction < 0.0) {
            fraction = 0.0;
        } else if (fraction > 1.0) {
            fraction = 1.0;
        }
        long jitterDelay = (long) (span * fraction);
        // Enforce minimum gap between polls
        long timeSinceLastPoll = SystemClock.elapsedRealtime() - this.lastFetchTime;
        // If the last fetch was 1200 ms ago, minGap is 3800 ms. While lastFetchTime is still 0 the
        // difference is large and minGap is 0. initialDelay takes the larger of minGap and
        // jitterDelay.
        long minGap = timeSinceLastPoll < 5000L ? 5000L - timeSinceLastPoll : 0L;
        long initialDelay = Math.max(minGap, jitterDelay);

        // The same replacement rule as in pollPairing applies here, but only to
        // intervalSubscriber. pollSubscriber is left untouched.
        LambdaSubscriber intervalSubscriber = this.intervalSubscriber;
        if (intervalSubscriber != null) {
            SubscriptionHelper.cancel(intervalSubscriber);
        }
        // Later ticks use the baseInterval read on entry. A pollingIntervalMs change after this
        // call takes effect only on the next restart.
        Flowable ticks = Flowable.interval(initialDelay, baseInterval, TimeUnit.MILLISECONDS);
        Flowable scheduledTicks = ticks.onBackpressureDrop().observeOn(schedulerProvider.io());
        Flowable withTick = scheduledTicks.doOnNext(tick -> this.lastFetchTime = SystemClock.elapsedRealtime());
        FetchMapper fetch = new FetchMapper(this, uuid, 0);
        FunctionAdapter fetchAdapter = new FunctionAdapter(2, fetch);
        Flowable results = withTick.flatMapSingle(fetchAdapter, false, 1);
        Flowable observed = results.observeOn(schedulerProvider.mainThread());
        ActionHandler resultHandler = new ActionHandler(19, this, callback);
        Consumer onNext = resultHandler::invoke;
        LambdaSubscriber subscriber = new LambdaSubscriber<>(onNext, POLL_FAILED, Functions.EMPTY_ACTION, FlowableInternalHelper.RequestMax.INSTANCE);
        observed.subscribe(subscriber);
        this.intervalSubscriber = subscriber;
    }
}
