package app.mdm;

import calladapters.RxCallAdapterFactory;
import converters.JsonConverterFactory;
import http.ClientBuilder;
import http.HttpClient;
import httplog.LoggingInterceptor;
import httputil.TimeChecks;
import inject.InstanceFactory;
import inject.InstanceSource;
import java.util.concurrent.TimeUnit;
import json.JsonConverter;
import kotlin.jvm.internal.Intrinsics;
import modules.AppModule;
import okhttp3.logging.HttpLoggingInterceptor$Level;
import restclient.RestBuilder;
import settings.prefs.ServerTypePrefs;
import supply.ValueSupplier;
import upload.UploadApi;

/**
 * Kind 0 builds a DeviceInfoStore; kind 1 builds an UploadApi. Each get() creates new objects.
 */
public final class ApiServiceProvider implements InstanceFactory {
    public final ValueSupplier firstProvider;
    public final InstanceSource secondProvider;
    public final int kind;

    public ApiServiceProvider(ValueSupplier supplier, InstanceSource source) {
        this.kind = 0;
        this.firstProvider = supplier;
        this.secondProvider = source;
    }

    /**
     * This constructor sets kind 1: supplier yields the JsonConverter and source yields the
     * HTTP-log flag.
     */
    public ApiServiceProvider(AppModule module, ValueSupplier supplier, InstanceSource source) {
        this.kind = 1;
        this.firstProvider = supplier;
        this.secondProvider = source;
    }

    @Override
    public Object get() {
        switch (this.kind) {
            case 0:
                ServerTypePrefs localDataSource = (ServerTypePrefs) firstProvider.get();
                JsonConverter gson = (JsonConverter) secondProvider.get();
                return new DeviceInfoStore(localDataSource, gson);
            default:
                JsonConverter gson2 = (JsonConverter) firstProvider.get();
                // The source must yield a non-null Boolean, or unboxing throws.
                boolean isHttpLogEnabled = ((Boolean) secondProvider.get()).booleanValue();
                Intrinsics.checkNotNullParameter(gson2, "gson");
                LoggingInterceptor loggingInterceptor = new LoggingInterceptor();
                // BODY logs full request and response bodies; NONE logs nothing.
                loggingInterceptor.level = isHttpLogEnabled ? HttpLoggingInterceptor$Level.BODY : HttpLoggingInterceptor$Level.NONE;
                ClientBuilder builder = new ClientBuilder();
                builder.interceptors.add(loggingInterceptor);
                TimeUnit timeUnit = TimeUnit.MINUTES;
                Intrinsics.checkNotNullParameter(timeUnit, "unit");
                // Connect, read and write timeouts are each one minute.
                builder.connectTimeoutMillis = TimeChecks.checkDuration("timeout", 1L, timeUnit);
                builder.readTimeoutMillis = TimeChecks.checkDuration("timeout", 1L, timeUnit);
                builder.writeTimeout(1L, timeUnit);
                HttpClient client = new HttpClient(builder);
                RestBuilder retrofitBuilder = new RestBuilder(7);
                retrofitBuilder.baseUrl("https://api2.transloadit.com/");
                retrofitBuilder.client = client;
                retrofitBuilder.addConverterFactory(new JsonConverterFactory(gson2));
                retrofitBuilder.addCallAdapterFactory(new RxCallAdapterFactory());
                // Every call builds a fresh HTTP client and API instance.
                Object api = retrofitBuilder.build().create(UploadApi.class);
                Intrinsics.checkNotNullExpressionValue(api, "create(...)");
                return (UploadApi) api;
        }
    }
}
