/*
 * Supplies one of two objects, chosen by which constructor set kind: a DeviceInfoStore built from
 * a preferences source and a Gson, or an UploadApi made by Retrofit over an OkHttp client. Both
 * wrapped providers are read on every get(), and each call builds a new store, or a new client and
 * Retrofit instance, from their current values.
 */
package app.mdm;

import javax.inject.Provider;

import com.google.gson.Gson;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import java.util.concurrent.TimeUnit;
import kotlin.jvm.internal.Intrinsics;
import remote.RemoteModule;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import settings.prefs.ServerTypePrefs;
import upload.UploadApi;

public final class ApiServiceProvider implements Provider<Object> {
    /**
     * For kind 0 this yields the ServerTypePrefs source; for kind 1 it yields the Gson used by the
     * converter.
     */
    public final Provider<?> firstProvider;
    /**
     * For kind 0 this yields the Gson for the store; for kind 1 it yields a Boolean that switches
     * HTTP body logging on or off.
     */
    public final Provider<?> secondProvider;
    public final int kind;

    public ApiServiceProvider(Provider<?> supplier, Provider<?> source) {
        this.kind = 0;
        this.firstProvider = supplier;
        this.secondProvider = source;
    }

    /**
     * Selects kind 1, the UploadApi branch of get().
     */
    public ApiServiceProvider(RemoteModule module, Provider<?> supplier, Provider<?> source) {
        this.kind = 1;
        this.firstProvider = supplier;
        this.secondProvider = source;
    }

    @Override
    public Object get() {
        switch (this.kind) {
            case 0:
                ServerTypePrefs localDataSource = (ServerTypePrefs) firstProvider.get();
                Gson gson = (Gson) secondProvider.get();
                return new DeviceInfoStore(localDataSource, gson);
            default:
                Gson gson2 = (Gson) firstProvider.get();
                boolean isHttpLogEnabled = ((Boolean) secondProvider.get()).booleanValue();
                Intrinsics.checkNotNullParameter(gson2, "gson");
                HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
                // True logs full request and response bodies; false turns logging off entirely.
                loggingInterceptor.setLevel(isHttpLogEnabled ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.addInterceptor(loggingInterceptor);
                TimeUnit timeUnit = TimeUnit.MINUTES;
                Intrinsics.checkNotNullParameter(timeUnit, "unit");
                // Connect, read and write each time out after one minute.
                builder.connectTimeout(1L, timeUnit);
                builder.readTimeout(1L, timeUnit);
                builder.writeTimeout(1L, timeUnit);
                OkHttpClient client = builder.build();
                Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
                retrofitBuilder.baseUrl("https://api2.transloadit.com/");
                retrofitBuilder.client(client);
                retrofitBuilder.addConverterFactory(GsonConverterFactory.create(gson2));
                retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
                // The proxy implementing UploadApi routes its calls through the client, the Gson
                // converter and the RxJava 2 adapter configured above.
                Object api = retrofitBuilder.build().create(UploadApi.class);
                Intrinsics.checkNotNullExpressionValue(api, "create(...)");
                return (UploadApi) api;
        }
    }
}
