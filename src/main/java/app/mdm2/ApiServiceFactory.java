package app.mdm2;

import com.google.gson.Gson;
import com.melrizo.androidutils.data.remote.ApiUrlInterceptor;
import com.melrizo.androidutils.data.remote.LocationApi;
import com.melrizo.androidutils.data.remote.MdmApi;
import com.melrizo.androidutils.data.remote.MdmUrlResolver;

import comms.AppApiKey;

import javax.inject.Provider;

import okhttp3.logging.HttpLoggingInterceptor;
import remote.RemoteModule;

/** Kind 1: the MDM Retrofit service; kind 2: the REST location service; kind 3: the MDM signer. */
public final class ApiServiceFactory implements Provider<Object> {
    private final int kind;
    private final RemoteModule module;
    private final Provider<?> gson;
    private final Provider<?> urlResolver;
    private final Provider<?> logging;

    public ApiServiceFactory(RemoteModule module, Provider<?> gson, Provider<?> urlResolver, Provider<?> logging, int kind) {
        this.kind = kind;
        this.module = module;
        this.gson = gson;
        this.urlResolver = urlResolver;
        this.logging = logging;
    }

    public ApiServiceFactory(Provider<?> appApiKey, Provider<?> prefs, Provider<?> gson) {
        this(null, gson, appApiKey, prefs, 3);
    }

    @Override
    public Object get() {
        if (kind == 3) {
            return new MdmApiClients((AppApiKey) urlResolver.get());
        }
        boolean mdm = kind == 1;
        return module.retrofit(mdm ? module.mdmBaseUrl() : module.restBaseUrl(), (Gson) gson.get(),
                (HttpLoggingInterceptor) logging.get(), new ApiUrlInterceptor((MdmUrlResolver) urlResolver.get(), kind))
                .create(mdm ? (Class) MdmApi.class : LocationApi.class);
    }
}
