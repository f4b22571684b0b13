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
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.observers.LambdaObserver;
import app.logging.EventLogger;
import scheduling.AndroidSchedulerProvider;
import scheduling.SchedulerProvider;
import app.watchdog.WatchdogCallback;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** UI watchdog: ticks every 10 s, with stall thresholds of 5, 10 and 20 minutes. */
public final class RebootWatchdog extends ServiceController {
  /**
   * Stall thresholds in ascending order: 5, 10 and 20 minutes in milliseconds.
   */
  public static final List<Long> thresholdsMs = b4.l_2.J(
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
    // elapsedRealtime is monotonic and ignores wall-clock changes, so stall spans stay correct
    // across time updates.
    this.startedAtMs = SystemClock.elapsedRealtime();
    // Clearing the reboot time and stall count makes each arming start a fresh stall window.
    this.lastRebootMs = null;
    this.stallCount = 0;
    // First tick 10 s after arming, then every 10 s.
    io.reactivex.internal.operators.observable.b_2 ticks = q3.e_2.y(
        10000L,
        10000L,
        TimeUnit.MILLISECONDS,
        K3.f_2.b);
    q3.k_2 scheduler = ((AndroidSchedulerProvider) this.schedulerProvider).io();
    q3.e_2 interval = new io.reactivex.internal.operators.observable.e_2(ticks, scheduler);
    CallbackAdapter2 onNext = new CallbackAdapter2(
        new WatchdogCallback(9, this), 5);
    r1.A_2 errorConsumer = w3.a_2.d;
    LambdaObserver observer = new LambdaObserver(onNext, errorConsumer);
    interval.G(observer);
    this.subscription = observer;
  }
}
