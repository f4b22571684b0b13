/*
 * Runs a timed Wi-Fi fallback retry loop that is capped per calendar day. startFallback reads the
 * retry interval and the daily cap from the feature info, then recovers today's retry count from
 * the WIFI_FALLBACK preference. While that count is below the cap, it starts a tick stream handled
 * by a TickHandler seeded with the count. stopFallback resets state to 0 and disposes the tick
 * observer and any pending single observer.
 */
package app.connectivity;

import android.content.Context;

import com.melrizo.androidutils.App;
import com.melrizo.androidutils.data.entity.DeviceInfo;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Tag;

import app.logging.EventLogger;
import app.mdm.DeviceInfoStore;
import app.mdm.MainRepository;
import app.rx.FunctionAdapter;
import comms.TickHandler;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import scheduling.SchedulerProvider;

import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.observers.ConsumerSingleObserver;
import io.reactivex.internal.observers.LambdaObserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WifiFallbackController extends ServiceController {

  public final SchedulerProvider schedulerProvider;
  public final MainRepository mainRepository;
  public final App app;

  public DeviceInfo.FeatureInfo fallbackInfo;
  /**
   * 1 once startFallback passes the interval and cap check, 0 after stopFallback.
   */
  public int state;
  /**
   * Never assigned in this class; stopFallback disposes it when it is present.
   */
  public ConsumerSingleObserver pendingObserver;
  public LambdaObserver fallbackObserver;

  public WifiFallbackController(
      Context context,
      SchedulerProvider schedulerProvider,
      MainRepository mainRepository,
      App app) {
    super(context);
    this.schedulerProvider = schedulerProvider;
    this.mainRepository = mainRepository;
    this.app = app;
  }

  public final void startFallback(DeviceInfo.FeatureInfo info) {
    EventLogger.logSimple(Tag.NET, EventCode.NET_STATE, "ev", "fallback_start");
    int interval = info.getWifiFallbackRetryInterval();
    int maxRetryDay = info.getWifiFallbackMaxRetryDay();
    // A zero or negative interval or cap disables the fallback before state changes.
    if (interval <= 0 || maxRetryDay <= 0) return;

    // State becomes 1 even when the daily cap later keeps the timer from starting.
    state = 1;
    // Stored as "<epochMillis>/<retries on that day>"
    final String savedRetries =
        ((DeviceInfoStore) mainRepository).localDataSource.prefs.getString("WIFI_FALLBACK", null);
    Calendar today = Calendar.getInstance();
    int currentDayRetryCount = 0;
    if (savedRetries != null && savedRetries.length() != 0) {
      // Manual split on '/' that keeps empty pieces, so "<millis>/3" gives two parts, while extra
      // slashes give more parts and the count stays 0.
      Matcher matcher = Pattern.compile("/").matcher(savedRetries);
      List parts;
      if (!matcher.find()) {
        parts = Collections.singletonList(savedRetries.toString());
      } else {
        ArrayList<String> found = new ArrayList<>(10);
        int start = 0;
        do {
          found.add(savedRetries.subSequence(start, matcher.start()).toString());
          start = matcher.end();
        } while (matcher.find());
        found.add(savedRetries.subSequence(start, savedRetries.length()).toString());
        parts = found;
      }
      if (parts.size() == 2) {
        // Unparseable millis or count are swallowed, leaving the count at 0.
        try {
          long millis = Long.parseLong((String) parts.get(0));
          Calendar savedDay = Calendar.getInstance();
          savedDay.setTimeInMillis(millis);
          // Retries count only when the saved millis fall on today's year, month and day in the
          // default time zone; on any other day the count restarts at 0.
          if (savedDay.get(Calendar.YEAR) == today.get(Calendar.YEAR)
              && savedDay.get(Calendar.MONTH) == today.get(Calendar.MONTH)
              && savedDay.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
            currentDayRetryCount = Integer.parseInt((String) parts.get(1));
          }
        } catch (Exception ignore) {
        }
      }
    }
    long intervalSec = interval;
    EventLogger.logStringTwoLongs(Tag.NET, EventCode.NET_STATE,
        "ev", "fallback_armed", "intervalSec", intervalSec, "today", currentDayRetryCount);
    // Reaching the cap, for example 5 retries already today with maxRetryDay 5, starts no timer
    // and leaves fallbackObserver unchanged.
    if (currentDayRetryCount >= maxRetryDay) return;

    Observable<Long> ticks = Observable
        .interval(intervalSec, intervalSec, TimeUnit.SECONDS, Schedulers.computation())
        .subscribeOn(schedulerProvider.io());
    TickHandler tickHandler = new TickHandler(this, currentDayRetryCount, 1);
    FunctionAdapter onTick = new FunctionAdapter(23, tickHandler);
    Consumer<Throwable> onError = Functions.ON_ERROR_MISSING;
    LambdaObserver observer = new LambdaObserver<>(onTick, onError, Functions.EMPTY_ACTION, Functions.emptyConsumer());
    ticks.subscribeWith(observer);
    fallbackObserver = observer;
  }

  public final void stopFallback() {
    EventLogger.logSimple(Tag.NET, EventCode.NET_STATE, "ev", "fallback_stop");
    state = 0;
    LambdaObserver tickObserver = fallbackObserver;
    // The null checks let stopFallback run before any start, or twice in a row, without disposing
    // anything twice.
    if (tickObserver != null) DisposableHelper.dispose(tickObserver);
    fallbackObserver = null;
    ConsumerSingleObserver pending = pendingObserver;
    if (pending != null) DisposableHelper.dispose(pending);
    pendingObserver = null;
  }
}
