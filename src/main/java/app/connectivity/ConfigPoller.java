package app.connectivity;

import android.os.SystemClock;

import app.connectivity.CallbackAdapter;
import app.core.ErrorHandler;
import app.handlers.TickCallback;
import app.work.ActionHandler;
import comms.BackoffPolicy;
import comms.ConfigCallback;
import com.melrizo.androidutils.data.remote.RemoteApiClient;
import io.reactivex.internal.subscribers.LambdaSubscriber;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import scheduling.AndroidSchedulerProvider;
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
    public volatile long lastAttemptTime;

    public LambdaSubscriber pollSubscriber;
    public LambdaSubscriber intervalSubscriber;
    public boolean active;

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
            long clamped = androidx.datastore.preferences.protobuf.b0_2.h(intervalSecs * 1000, MIN_INTERVAL_MS, MAX_INTERVAL_MS);
            this.pollingIntervalMs = clamped;
        }
    }

    /**
     * This uses the caller's intervalMs, not pollingIntervalMs. Any earlier pollSubscriber is
     * handed to SubscriptionHelper.b before the new one is stored, so the field always holds the
     * latest stream.
     */
    public final void startPolling(String uuid, long intervalMs, ActionHandler actionHandler, ConfigCallback callback) {
        LambdaSubscriber pollSubscriber = this.pollSubscriber;
        if (pollSubscriber != null) {
            SubscriptionHelper.b(pollSubscriber);
        }
        AndroidSchedulerProvider provider = (AndroidSchedulerProvider) schedulerProvider;
        io.reactivex.internal.operators.flowable.c ticks = q3.c.c(0L, intervalMs, TimeUnit.MILLISECONDS, K3.f_2.b);
        q3.c scheduledTicks = new io.reactivex.internal.operators.flowable.d_2(ticks).d(provider.io());
        FetchFunction fetch = new FetchFunction(this, uuid, 1);
        FunctionAdapter fetchAdapter = new FunctionAdapter(5, fetch);
        w3.a_2.b(1, "maxConcurrency");
        q3.c results = new io.reactivex.internal.operators.flowable.b_2(scheduledTicks, fetchAdapter, 1, 1);
        q3.c observed = results.d(r3.b_2.a());
        PollResultHandler resultHandler = new PollResultHandler(intervalMs, this, callback, uuid, actionHandler);
        CallbackAdapter onNext = new CallbackAdapter(29, resultHandler);
        ErrorHandler errorHandler = new ErrorHandler(8);
        FunctionAdapter onError = new FunctionAdapter(0, errorHandler);
        LambdaSubscriber subscriber = new LambdaSubscriber<>(onNext, onError, w3.a_2.b);
        observed.g(subscriber);
        this.pollSubscriber = subscriber;
    }

    public final void startPollingWithBackoff(String uuid, ConfigCallback callback) {
        long baseInterval = this.pollingIntervalMs;
        double fraction = ((Number) jitter.nextFraction()).doubleValue();
        // The jitter delay is span times fraction. For example, a span of 300000 and a fraction of
        // 0.25 give a jitterDelay of 75000 ms.
        double span = androidx.datastore.preferences.protobuf.b0_2.e(baseInterval, 0L);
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

        // The same replacement rule as in startPolling applies here, but only to
        // intervalSubscriber. pollSubscriber is left untouched.
        LambdaSubscriber intervalSubscriber = this.intervalSubscriber;
        if (intervalSubscriber != null) {
            SubscriptionHelper.b(intervalSubscriber);
        }
        AndroidSchedulerProvider provider = (AndroidSchedulerProvider) schedulerProvider;
        // Later ticks use the baseInterval read on entry. A pollingIntervalMs change after this
        // call takes effect only on the next restart.
        io.reactivex.internal.operators.flowable.c ticks = q3.c.c(initialDelay, baseInterval, TimeUnit.MILLISECONDS, K3.f_2.b);
        q3.c scheduledTicks = new io.reactivex.internal.operators.flowable.d_2(ticks).d(provider.io());
        TickCallback tickCallback = new TickCallback(6, this);
        FunctionAdapter tickAdapter = new FunctionAdapter(1, tickCallback);
        A3.d_2 withTick = new A3.d_2(scheduledTicks, tickAdapter);
        FetchFunction fetch = new FetchFunction(this, uuid, 0);
        FunctionAdapter fetchAdapter = new FunctionAdapter(2, fetch);
        w3.a_2.b(1, "maxConcurrency");
        q3.c results = new io.reactivex.internal.operators.flowable.b_2(withTick, fetchAdapter, 1, 1);
        q3.c observed = results.d(r3.b_2.a());
        ActionHandler resultHandler = new ActionHandler(19, this, callback);
        FunctionAdapter onNext = new FunctionAdapter(3, resultHandler);
        ErrorHandler errorHandler = new ErrorHandler(9);
        FunctionAdapter onError = new FunctionAdapter(4, errorHandler);
        LambdaSubscriber subscriber = new LambdaSubscriber<>(onNext, onError, w3.a_2.b);
        observed.g(subscriber);
        this.intervalSubscriber = subscriber;
    }
}
