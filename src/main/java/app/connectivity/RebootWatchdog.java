package app.connectivity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.melrizo.androidutils.App;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;
import comms.UtilsAnalytics;
import app.rx.FunctionAdapter;
import io.reactivex.Observable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.functions.Functions;
import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.observers.LambdaObserver;
import io.reactivex.schedulers.Schedulers;
import app.logging.EventLogger;
import scheduling.AndroidSchedulerProvider;
import scheduling.SchedulerProvider;
import app.watchdog.WatchdogCallback;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** UI watchdog: ticks every 10 s, with stall thresholds of 5, 10 and 20 minutes. */
public final class RebootWatchdog extends ServiceController {
  /**
   * Stall thresholds in ascending order: 5, 10 and 20 minutes in milliseconds.
   */
  public static final List<Long> thresholdsMs = Arrays.asList(
      new Long[]{300000L, 600000L, 1200000L});

  public LambdaObserver subscription;

  /**
   * Volatile because tick callbacks read it off the thread that resets it.
   */
  public volatile long startedAtMs;

  public Long lastRebootMs;

  public int stallCount;

  public final SchedulerProvider schedulerProvider;

  public final UtilsAnalytics analytics;

  public final App app;

  public final Handler handler;

  public RebootWatchdog(
      Context context, SchedulerProvider schedulerProvider, UtilsAnalytics analytics,
      App app) {
    super(context);
    this.schedulerProvider = schedulerProvider;
    this.analytics = analytics;
    this.app = app;
    this.handler = new Handler(Looper.getMainLooper());
  }

  @Override
  public final void setRunning(boolean running) {
    super.setRunning(running);
    EventLogger.logEventWithTwoLongs(
        Tag.PROC,
        EventCode.WD_FIRE,
        Level.DEBUG,
        "armed",
        "who",
        "ui",
        "everyMs",
        10000L,
        "rebootMs",
        1800000L
    );
    // Dispose before re-arming so only one interval ever drives the callback.
    LambdaObserver previous = this.subscription;
    if (previous != null) {
      DisposableHelper.dispose(previous);
    }
    this.subscription = null;
    if (!running) return;
    // elapsedRealtime is monotonic and ignores wall-clock changes, so stall spans stay correct
    // across time updates.
    this.startedAtMs = SystemClock.elapsedRealtime();
    // Clearing the reboot time and stall count makes each arming start a fresh stall window.
    this.lastRebootMs = null;
    this.stallCount = 0;
    // First tick 10 s after arming, then every 10 s.
    Observable<Long> ticks = Observable.interval(
        10000L,
        10000L,
        TimeUnit.MILLISECONDS,
        Schedulers.computation());
    Scheduler scheduler = ((AndroidSchedulerProvider) this.schedulerProvider).io();
    Observable<Long> interval = ticks.subscribeOn(scheduler);
    FunctionAdapter onNext = new FunctionAdapter(
        5, new WatchdogCallback(9, this));
    Consumer<Throwable> errorConsumer = Functions.ON_ERROR_MISSING;
    LambdaObserver observer = new LambdaObserver(onNext, errorConsumer, Functions.EMPTY_ACTION, Functions.emptyConsumer());
    interval.subscribe(observer);
    this.subscription = observer;
  }

  /** Posted to the main thread by each tick: when it runs, the UI is alive. */
  public final void probeUiAlive() {
    this.startedAtMs = SystemClock.elapsedRealtime();
  }
}
