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
    private final Provider<?> gson;
    private final Provider<?> logging;

    public CompositeFactory(Provider<?> remoteApi, Provider<?> scheduler) {
        this.module = null;
        this.gson = remoteApi;
        this.logging = scheduler;
    }

    public CompositeFactory(RemoteModule module, Provider<?> gson, Provider<?> logging) {
        this.module = module;
        this.gson = gson;
        this.logging = logging;
    }

    @Override
    public Object get() {
        if (module == null) {
            return new ConfigPoller((RemoteApiClient) gson.get(), (SchedulerProvider) logging.get());
        }
        return module.retrofit(module.googleBaseUrl(), (Gson) gson.get(), (HttpLoggingInterceptor) logging.get(), null)
                .create(GoogleGeolocationApi.class);
    }
}
