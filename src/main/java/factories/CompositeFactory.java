/*
 * A provider whose constructor fixes what get() builds. The two-provider constructor leaves module
 * null, so get() builds a ConfigPoller from a RemoteApiClient and a SchedulerProvider. The module
 * constructor makes get() build a Retrofit on googleBaseUrl() with Gson, the logging interceptor
 * and no URL interceptor, then create the GoogleGeolocationApi service. Each get() reads the
 * wrapped providers again.
 */
package factories;

import app.connectivity.ConfigPoller;

import com.google.gson.Gson;
import com.melrizo.androidutils.data.remote.RemoteApiClient;
import com.melrizo.androidutils.data.remote.GoogleGeolocationApi;

import javax.inject.Provider;

import okhttp3.logging.HttpLoggingInterceptor;
import remote.RemoteModule;
import scheduling.SchedulerProvider;

/** The geolocation Retrofit service; with the REST client and the schedulers, the config poller. */
public final class CompositeFactory implements Provider<Object> {
    private final RemoteModule module;
    private final Provider<?> first;
    private final Provider<?> second;

    public CompositeFactory(Provider<?> remoteApi, Provider<?> scheduler) {
        this.module = null;
        this.first = remoteApi;
        this.second = scheduler;
    }

    public CompositeFactory(RemoteModule module, Provider<?> gson, Provider<?> logging) {
        this.module = module;
        this.first = gson;
        this.second = logging;
    }

    @Override
    public Object get() {
        // A null module is the only switch between the cases; first and second hold different
        // types in each.
        if (module == null) {
            return new ConfigPoller((RemoteApiClient) first.get(), (SchedulerProvider) second.get());
        }
        return module.retrofit(module.googleBaseUrl(), (Gson) first.get(), (HttpLoggingInterceptor) second.get(), null)
                .create(GoogleGeolocationApi.class);
    }
}
