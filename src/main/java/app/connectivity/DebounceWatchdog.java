package app.connectivity;

import android.content.Context;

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

import java.util.concurrent.TimeUnit;

/** Watchdog that ticks every 2 minutes, armed with a 5-minute debounce. */
public final class DebounceWatchdog extends ServiceController {
  public LambdaObserver subscription;

  public Long lastRebootMs;

  public Long startedAtMs;

  public int stallCount;

  public final SchedulerProvider schedulerProvider;

  public final UtilsAnalytics analytics;

  public final App app;

  public DebounceWatchdog(
      Context context, SchedulerProvider schedulerProvider, UtilsAnalytics analytics,
      App app) {
    super(context);
    this.schedulerProvider = schedulerProvider;
    this.analytics = analytics;
    this.app = app;
  }

  /**
   * Re-arms on every call; unlike the UI watchdog, the stall fields are not reset here.
   */
  @Override
  public final void setRunning(boolean running) {
    super.setRunning(running);
    EventLogger.logWithTwoLongs(
        Tag.PROC,
        EventCode.WD_FIRE,
        Level.DEBUG,
        "ev",
        "armed",
        "everySec",
        120L,
        "debounceSec",
        300L
    );
    // Dispose the earlier timer first so repeated calls never leave two tick streams running.
    LambdaObserver previous = this.subscription;
    if (previous != null) {
      DisposableHelper.dispose(previous);
    }
    this.subscription = null;
    // First tick comes 120 s after arming, then every 120 s, subscribed on the io scheduler.
    q3.e_2 timer = q3.e_2.y(
        120L,
        120L,
        TimeUnit.SECONDS,
        K3.f_2.b).A(((AndroidSchedulerProvider) this.schedulerProvider).io());
    CallbackAdapter2 onNext = new CallbackAdapter2(
        new WatchdogCallback(8, this), 4);
    r1.A_2 errorConsumer = w3.a_2.d;
    LambdaObserver observer = new LambdaObserver(onNext, errorConsumer);
    timer.G(observer);
    // Kept so the next setRunning call can dispose it.
    this.subscription = observer;
  }
}
