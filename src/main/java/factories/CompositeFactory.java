package factories;

import com.google.gson.Gson;
import com.melrizo.androidutils.data.remote.GoogleGeolocationApi;

import javax.inject.Provider;

import okhttp3.logging.HttpLoggingInterceptor;
import remote.RemoteModule;

/** The geolocation Retrofit service. */
public final class CompositeFactory implements Provider<Object> {
    private final RemoteModule module;
    private final Provider<?> gson;
    private final Provider<?> logging;

    public CompositeFactory(RemoteModule module, Provider<?> gson, Provider<?> logging) {
        this.module = module;
        this.gson = gson;
        this.logging = logging;
    }

    @Override
    public Object get() {
        return module.retrofit(module.googleBaseUrl(), (Gson) gson.get(), (HttpLoggingInterceptor) logging.get(), null)
                .create(GoogleGeolocationApi.class);
    }
}
