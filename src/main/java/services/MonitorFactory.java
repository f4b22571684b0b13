/*
 * A Dagger factory that builds one of two connectivity services from four providers, choosing the
 * class by kind. Both branches read the context, the scheduler provider and the App from the same
 * providers. Only analyticsProvider changes meaning: it is cast to UtilsAnalytics for
 * RebootWatchdog and to MainRepository for WifiFallbackController. Each get() reads the providers
 * again and constructs a new object, so any sharing has to come from how the factory is scoped.
 */
package services;

import android.content.Context;

import app.connectivity.RebootWatchdog;
import app.connectivity.WifiFallbackController;
import com.melrizo.androidutils.App;
import comms.UtilsAnalytics;
import dagger.internal.Factory;
import javax.inject.Provider;
import app.mdm.MainRepository;
import scheduling.SchedulerProvider;

/** Builds one of two watchdog services, selected by kind. */
public final class MonitorFactory implements Factory<Object> {
  public final int kind;

  public final Provider<?> contextProvider;

  public final Provider<?> schedulerProvider;

  public final Provider<?> analyticsProvider;

  public final Provider<?> appProvider;

  public MonitorFactory(
      Provider<?> contextProvider, Provider<?> schedulerProvider, Provider<?> analyticsProvider,
      Provider<?> appProvider, int kind) {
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
        // Each branch reads the providers in the same order: context, schedulers, the third
        // provider, then the app.
        Context context = (Context) this.contextProvider.get();
        SchedulerProvider schedulerProvider = (SchedulerProvider) this.schedulerProvider.get();
        UtilsAnalytics analytics = (UtilsAnalytics) this.analyticsProvider.get();
        App app = (App) this.appProvider.get();
        return new RebootWatchdog(context, schedulerProvider, analytics, app);
      }
      default: {
        Context context = (Context) this.contextProvider.get();
        SchedulerProvider schedulerProvider = (SchedulerProvider) this.schedulerProvider.get();
        // Here the second provider must yield a MainRepository, not analytics, or the cast throws
        // ClassCastException.
        MainRepository mainRepository = (MainRepository) this.analyticsProvider.get();
        App app = (App) this.appProvider.get();
        return new WifiFallbackController(context, schedulerProvider, mainRepository, app);
      }
    }
  }
}
