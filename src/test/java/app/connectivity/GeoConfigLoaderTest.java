/*
 * Tests a GeoConfigLoader that, after a location request, waits ten virtual minutes, reads the
 * Wi-Fi scan, posts the filtered access points to a geolocation endpoint, forwards that answer to
 * updateGeolocation, sets the default time zone from the reply and caches the sent BSSIDs in a
 * file. setUp scripts the server, seeds Robolectric scan results and builds the loader on
 * PollTestSupport's client with the TestScheduler in place. The scan helper moves the virtual
 * clock past the wait, drains the main looper and runs what that scheduled. tearDown restores the
 * default time zone because the loader changes it for the whole process.
 */
package app.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.WifiManager;
import android.os.Looper;

import io.reactivex.schedulers.TestScheduler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import scheduling.AndroidSchedulerProvider;

@RunWith(RobolectricTestRunner.class)
public class GeoConfigLoaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * Captured before any request so tearDown can restore it and the cached-scan test can check it
     * stayed unchanged.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();
    /**
     * The file the loader writes the sent BSSIDs to; the second test seeds it beforehand to make
     * the scan look unchanged.
     */
    private final File cache = new File(app.getExternalCacheDir(), "deviceUtilsCache/wifi_access_points_cache");
    private TestScheduler clock;
    private GeoConfigLoader loader;

    @Before
    public void setUp() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the geolocate path gets a location; that same body is expected back as the
                // updateGeolocation request body.
                if (request.getPath().startsWith("/geolocation/v1/geolocate")) {
                    return new MockResponse().setBody("{\"location\":{\"lat\":48.5,\"lng\":44.9},\"accuracy\":20.0}");
                }
                // Every other path, updateGeolocation included, gets the time-zone reply whose
                // timezoneId becomes the default zone.
                return new MockResponse().setBody("{\"timezoneId\":\"Etc/GMT-3\",\"latitude\":\"48.5\",\"longitude\":\"44.9\"}");
            }
        });
        // A duplicate BSSID and a locally administered one (02:…) are not sent.
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("a", "00:11:22:33:44:55", "", -40, 2412),
                ShadowScanResult.newInstance("a", "00:11:22:33:44:55", "", -70, 2412),
                ShadowScanResult.newInstance("b", "02:aa:bb:cc:dd:ee", "", -50, 2437),
                ShadowScanResult.newInstance("c", "a4:2b:b0:00:00:01", "", -60, 5180)));
        // The clock hooks must be installed before requestLocation schedules its ten-minute wait,
        // or the wait would run on a real scheduler.
        clock = PollTestSupport.rxClock();
        loader = new GeoConfigLoader(app, new AndroidSchedulerProvider(), PollTestSupport.client(app, server));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        PollTestSupport.reset();
        TimeZone.setDefault(defaultZone);
    }

    /** Ten minutes after the request the Wi-Fi scan runs; its results arrive on the main looper. */
    private void scan() {
        // Advancing ten minutes fires the scan, idling the looper delivers its results, and
        // triggerActions runs the network work those results scheduled at the current virtual
        // time.
        clock.advanceTimeBy(10, TimeUnit.MINUTES);
        shadowOf(Looper.getMainLooper()).idle();
        clock.triggerActions();
    }

    @Test
    public void scanIsLocatedPostedAndSetsTheTimeZoneOnce() throws Exception {
        loader.requestLocation("u1");
        scan();

        RecordedRequest geolocate = server.takeRequest();
        // The key comes from the melrizo.appKey property set by PollTestSupport.client.
        assertEquals("/geolocation/v1/geolocate?key=geo-key", geolocate.getPath());
        assertEquals(app.getPackageName(), geolocate.getHeader("X-Android-Package"));
        // Of four scan results, the -70 duplicate and the 02: address are dropped, leaving two
        // entries in scan order with the -40 reading kept for the duplicated BSSID.
        assertEquals("{\"wifiAccessPoints\":[{\"macAddress\":\"00:11:22:33:44:55\",\"signalStrength\":-40},"
                + "{\"macAddress\":\"a4:2b:b0:00:00:01\",\"signalStrength\":-60}]}", geolocate.getBody().readUtf8());
        RecordedRequest update = server.takeRequest();
        assertTrue(update.getPath().startsWith("/api/v5.0/updateGeolocation/u1?AccessKeyId=app-id&Signature="));
        assertEquals("{\"location\":{\"lat\":48.5,\"lng\":44.9},\"accuracy\":20.0}", update.getBody().readUtf8());
        assertEquals("Etc/GMT-3", TimeZone.getDefault().getID());
        // The cache holds the BSSIDs just sent as a JSON array, in the same order as the request.
        assertEquals("[\"00:11:22:33:44:55\",\"a4:2b:b0:00:00:01\"]", new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));

        // Once located, a later request starts nothing.
        loader.requestLocation("u1");
        scan();
        // The count stays at the two requests of the first pass, so the second request did not
        // scan or post again.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void scanEqualToTheCachedOneIsNotLocated() throws Exception {
        cache.getParentFile().mkdirs();
        // The seeded cache has the same two BSSIDs in reverse order, yet nothing is sent, so the
        // comparison ignores order.
        Files.write(cache.toPath(), "[\"a4:2b:b0:00:00:01\",\"00:11:22:33:44:55\"]".getBytes(StandardCharsets.UTF_8));
        loader.requestLocation("u1");
        scan();
        assertEquals(0, server.getRequestCount());
        assertEquals(defaultZone.getID(), TimeZone.getDefault().getID());
        // After an unchanged scan the request subscription stays open instead of being disposed.
        assertFalse(loader.requestObserver.isDisposed());
    }
}
