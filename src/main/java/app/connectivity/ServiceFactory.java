package app.connectivity;

import android.content.Context;

import com.melrizo.androidutils.App;
import comms.UtilsAnalytics;
import injection.ContextProvider;
import app.mdm.MainRepository;
import scheduling.SchedulerProvider;

/** Builds one of two watchdog services, selected by kind. */
public final class ServiceFactory implements m3.b_2 {
  public final int kind;

  public final ContextProvider contextProvider;

  public final Z3.a_2 schedulerProvider;

  public final Z3.a_2 analyticsProvider;

  public final T2.k_2 appProvider;

  public ServiceFactory(
      ContextProvider contextProvider, Z3.a_2 schedulerProvider, Z3.a_2 analyticsProvider,
      T2.k_2 appProvider, int kind) {
    this.kind = kind;
    this.contextProvider = contextProvider;
    this.schedulerProvider = schedulerProvider;
    this.analyticsProvider = analyticsProvider;
    this.appProvider = appProvider;
  }

  @Override
  public final Object get() {
    // Kind 0 builds the UI reboot watchdog; every other value builds the Wi-Fi fallback
    // controller.
    switch (kind) {
      case 0: {
        Context context = (Context) this.contextProvider.get();
        SchedulerProvider schedulerProvider = (SchedulerProvider) this.schedulerProvider.get();
        UtilsAnalytics analytics = (UtilsAnalytics) this.analyticsProvider.get();
        // Reads the field b directly instead of calling get.
        App app = (App) this.appProvider.b;
        return new RebootWatchdog(context, schedulerProvider, analytics, app);
      }
      default: {
        Context context = (Context) this.contextProvider.get();
        SchedulerProvider schedulerProvider = (SchedulerProvider) this.schedulerProvider.get();
        // Here the second provider must yield a MainRepository, not analytics, or the cast throws
        // ClassCastException.
        MainRepository mainRepository = (MainRepository) this.analyticsProvider.get();
        App app = (App) this.appProvider.b;
        return new WifiFallbackController(context, schedulerProvider, mainRepository, app);
      }
    }
  }
}
