package app.connectivity;

import android.content.Context;

import com.melrizo.androidutils.App;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;
import comms.UtilsAnalytics;
import app.rx.FunctionAdapter;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.observers.LambdaObserver;
import io.reactivex.schedulers.Schedulers;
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
    if (!running) return;
    // First tick comes 120 s after arming, then every 120 s, subscribed on the io scheduler.
    Observable<Long> timer = Observable.interval(
        120L,
        120L,
        TimeUnit.SECONDS,
        Schedulers.computation()).subscribeOn(((AndroidSchedulerProvider) this.schedulerProvider).io());
    FunctionAdapter onNext = new FunctionAdapter(
        4, new WatchdogCallback(8, this));
    Consumer<Throwable> errorConsumer = Functions.ON_ERROR_MISSING;
    LambdaObserver observer = new LambdaObserver(onNext, errorConsumer, Functions.EMPTY_ACTION, Functions.emptyConsumer());
    timer.subscribe(observer);
    // Kept so the next setRunning call can dispose it.
    this.subscription = observer;
  }
}
