/*
 * A provider whose kind, fixed by the constructor used, picks what get() builds. Kind 0 builds a
 * Retrofit on the app base URL with Gson and the logging interceptor, adds an ApiUrlInterceptor
 * over the MdmUrlResolver, and creates the RemoteControlApi service. Kind 1 builds a
 * RemoteControlRepository from Gson, the AppApiKey and a RemoteControlApi, the type kind 0
 * produces. The three provider slots hold different types per kind, so the casts in get() rely on
 * the matching constructor.
 */
package factories;

import com.google.gson.Gson;
import com.melrizo.androidutils.data.remote.ApiUrlInterceptor;
import com.melrizo.androidutils.data.remote.MdmUrlResolver;
import com.melrizo.androidutils.data.remote.RemoteControlApi;
import com.melrizo.androidutils.data.remote.RemoteControlRepository;

import comms.AppApiKey;

import javax.inject.Provider;

import okhttp3.logging.HttpLoggingInterceptor;
import remote.RemoteModule;

/** Kind 0: the remote-control Retrofit service (app host); kind 1: the RemoteControlRepository over it. */
public final class DataSourceFactory implements Provider<Object> {
    private final int kind;
    private final RemoteModule module;
    private final Provider<?> first;
    private final Provider<?> second;
    private final Provider<?> third;

    public DataSourceFactory(RemoteModule module, Provider<?> gson, Provider<?> urlResolver, Provider<?> logging) {
        this.kind = 0;
        this.module = module;
        this.first = gson;
        this.second = urlResolver;
        this.third = logging;
    }

    public DataSourceFactory(Provider<?> gson, Provider<?> appApiKey, Provider<?> api) {
        this.kind = 1;
        this.module = null;
        this.first = gson;
        this.second = appApiKey;
        this.third = api;
    }

    @Override
    public Object get() {
        // Any kind other than 0 takes the repository branch; the constructors only ever set 0 or
        // 1.
        if (kind == 0) {
            // In kind 0, second holds the URL resolver and third the logging interceptor,
            // following that constructor's order.
            return module.retrofit(module.appBaseUrl(), (Gson) first.get(), (HttpLoggingInterceptor) third.get(),
                    new ApiUrlInterceptor((MdmUrlResolver) second.get(), 0)).create(RemoteControlApi.class);
        }
        return new RemoteControlRepository((Gson) first.get(), (AppApiKey) second.get(), (RemoteControlApi) third.get());
    }
}
