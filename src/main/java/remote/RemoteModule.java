package remote;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the REST clients. The base URLs of the production servers (server type 0) are not part
 * of the program: they come from settings, by default the stand-in server on this machine.
 */
public final class RemoteModule {
    public static final String LOCAL = "http://127.0.0.1:8080/";

    public String appBaseUrl() {
        return System.getProperty("melrizo.appUrl", LOCAL);
    }

    public String mdmBaseUrl() {
        return System.getProperty("melrizo.mdmUrl", LOCAL + "api/");
    }

    public String restBaseUrl() {
        return System.getProperty("melrizo.restUrl", LOCAL + "api/v5.0/");
    }

    public String googleBaseUrl() {
        return System.getProperty("melrizo.googleUrl", LOCAL);
    }

    /** A Retrofit on baseUrl; urlInterceptor (may be null) moves the call to the server type's host. */
    public Retrofit retrofit(String baseUrl, Gson gson, HttpLoggingInterceptor logging, Interceptor urlInterceptor) {
        OkHttpClient.Builder client = new OkHttpClient.Builder()
                .connectTimeout(1L, TimeUnit.MINUTES)
                .readTimeout(1L, TimeUnit.MINUTES)
                .writeTimeout(1L, TimeUnit.MINUTES);
        if (urlInterceptor != null) {
            client.addInterceptor(urlInterceptor);
        }
        client.addInterceptor(logging);
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }
}
