/*
 * Builds the program's RemoteApiClient with every base URL aimed at a MockWebServer, and puts Rx
 * io and computation scheduling on one TestScheduler. client writes the melrizo.* system
 * properties before creating the API factories, and the tests see those values in requests, such
 * as key=geo-key and AccessKeyId=app-id. reset clears the Rx hooks and those six properties, so
 * each test that uses client or rxClock calls it in tearDown.
 */
package app.connectivity;

import android.content.Context;

import app.mdm2.ApiServiceFactory;
import app.mdm2.MdmApiClients;

import com.google.gson.Gson;
import com.melrizo.androidutils.data.remote.GoogleGeolocationApi;
import com.melrizo.androidutils.data.remote.LocationApi;
import com.melrizo.androidutils.data.remote.MdmApi;
import com.melrizo.androidutils.data.remote.MdmUrlResolver;
import com.melrizo.androidutils.data.remote.RemoteApiClient;

import comms.AppApiKey;

import factories.CompositeFactory;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.mockwebserver.MockWebServer;
import remote.RemoteModule;
import settings.prefs.ServerTypePrefs;

/** The REST client of the program pointed at a MockWebServer, and Rx time under a TestScheduler. */
final class PollTestSupport {
    private PollTestSupport() {
    }

    static RemoteApiClient client(Context context, MockWebServer server) {
        System.setProperty("melrizo.apiKeyId", "app-id");
        System.setProperty("melrizo.apiSecretKey", "app-secret");
        System.setProperty("melrizo.appKey", "geo-key");
        // MDM calls go under /api/ and REST calls under /api/v5.0/, matching the device-info and
        // updateGeolocation paths the tests assert.
        System.setProperty("melrizo.mdmUrl", server.url("/api/").toString());
        System.setProperty("melrizo.restUrl", server.url("/api/v5.0/").toString());
        // The geolocation service is rooted at the server's base, so its requests arrive at
        // /geolocation/v1/geolocate.
        System.setProperty("melrizo.googleUrl", server.url("/").toString());
        ServerTypePrefs prefs = new ServerTypePrefs(context);
        Gson gson = new Gson();
        AppApiKey keys = new AppApiKey(null, null);
        RemoteModule module = new RemoteModule();
        ApiServiceFactory location = new ApiServiceFactory(module, () -> gson, () -> new MdmUrlResolver(prefs), HttpLoggingInterceptor::new, 2);
        ApiServiceFactory mdm = new ApiServiceFactory(module, () -> gson, () -> new MdmUrlResolver(prefs), HttpLoggingInterceptor::new, 1);
        return new RemoteApiClient(gson, keys, (LocationApi) location.get(), (MdmApi) mdm.get(),
                (GoogleGeolocationApi) new CompositeFactory(module, () -> gson, HttpLoggingInterceptor::new).get(),
                (MdmApiClients) new ApiServiceFactory(() -> keys, () -> prefs, () -> gson).get());
    }

    /** The io and computation schedulers run on the returned clock. */
    static TestScheduler rxClock() {
        TestScheduler clock = new TestScheduler();
        // Both hooks return the same clock, so io and computation work run together in
        // virtual-time order on a single advance.
        RxJavaPlugins.setIoSchedulerHandler(s -> clock);
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        return clock;
    }

    static void reset() {
        // RxJavaPlugins.reset drops every hook, including ones set outside rxClock.
        RxJavaPlugins.reset();
        for (String key : new String[] {"apiKeyId", "apiSecretKey", "appKey", "mdmUrl", "restUrl", "googleUrl"}) {
            System.clearProperty("melrizo." + key);
        }
    }
}
