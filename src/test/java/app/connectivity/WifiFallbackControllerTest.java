/*
 * Tests the Wi-Fi fallback, which acts on ticks of the configured 60-second retry interval while
 * the device has no active network. Its daily reboot count is kept in the "WIFI_FALLBACK"
 * preference as time-in-millis, a slash and the count. Setup routes the computation and io
 * schedulers to one TestScheduler, so ticks happen only when the test advances it. It also
 * switches Wi-Fi on and clears the active network so every tick sees the device offline. The tests
 * show the order: the second offline tick switches Wi-Fi off, Wi-Fi comes back through the main
 * looper, and the third tick reboots.
 */
package app.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;

import app.mdm.DeviceInfoStore;

import com.google.gson.Gson;
import com.melrizo.androidutils.App;
import com.melrizo.androidutils.data.entity.DeviceInfo;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import scheduling.AndroidSchedulerProvider;
import settings.prefs.ServerTypePrefs;

@RunWith(RobolectricTestRunner.class)
public class WifiFallbackControllerTest {
    private final TestScheduler clock = new TestScheduler();
    private App app;
    private DeviceInfoStore store;
    private WifiFallbackController controller;
    private WifiManager wifi;
    private DeviceInfo.FeatureInfo feature;

    @Before
    public void setUp() {
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        RxJavaPlugins.setIoSchedulerHandler(s -> clock);
        app = (App) RuntimeEnvironment.getApplication();
        store = new DeviceInfoStore(new ServerTypePrefs(app), new Gson());
        controller = new WifiFallbackController(app, new AndroidSchedulerProvider(), store, app);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A retry interval of 60 matches the 60-second advances below, and a daily maximum of 2 is
        // what the tests' stored counts are measured against.
        feature = new Gson().fromJson("{\"enableWifiFallback\":true,\"wifiFallbackRetryInterval\":60,\"wifiFallbackMaxRetryDay\":2}",
                DeviceInfo.FeatureInfo.class);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private List<String> reboots() {
        return shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getRebootReasons();
    }

    @Test
    public void offlineTicksResetWifiThenRebootAndCountTheDay() {
        // Seeds a count of 1 for today, one below the maximum of 2, so one reboot is still
        // allowed.
        store.localDataSource.prefs.edit().putString("WIFI_FALLBACK", System.currentTimeMillis() + "/1").commit();
        controller.startFallback(feature);

        // The first offline tick changes nothing visible; the second switches Wi-Fi off.
        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        assertTrue(wifi.isWifiEnabled());
        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        assertFalse(wifi.isWifiEnabled());
        // Wi-Fi comes back three seconds after it went off, but only once the main looper is
        // idled.
        clock.advanceTimeBy(3, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wifi.isWifiEnabled());
        assertTrue(reboots().isEmpty());

        // Fifty-seven more seconds brings time to 180 s, the third tick, which reboots and raises
        // today's stored count from 1 to 2.
        clock.advanceTimeBy(57, TimeUnit.SECONDS);
        assertEquals(List.of("wifi_fallback"), reboots());
        assertTrue(store.localDataSource.prefs.getString("WIFI_FALLBACK", "").endsWith("/2"));
        // Ten more minutes add no second reboot.
        clock.advanceTimeBy(10, TimeUnit.MINUTES);
        assertEquals(1, reboots().size());
    }

    @Test
    public void aConnectedTickStartsTheOutageCountAgain() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        controller.startFallback(feature);
        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        // A connected network on the second tick resets the outage count.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Back offline, the next tick acts like a first tick and leaves Wi-Fi on; only the tick
        // after it switches Wi-Fi off.
        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        assertTrue(wifi.isWifiEnabled());
        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void aSpentDayArmsNothingAndAnOtherDaysCountIsIgnored() {
        // Today's count already equals the maximum of 2, so ten minutes of offline ticks neither
        // touch Wi-Fi nor reboot.
        store.localDataSource.prefs.edit().putString("WIFI_FALLBACK", System.currentTimeMillis() + "/2").commit();
        controller.startFallback(feature);
        clock.advanceTimeBy(10, TimeUnit.MINUTES);
        assertTrue(wifi.isWifiEnabled());
        assertTrue(reboots().isEmpty());

        controller.stopFallback();
        // A record dated two days earlier is not today's, so its count of 2 is disregarded. Three
        // ticks then reach a reboot even though the main looper is never idled.
        store.localDataSource.prefs.edit().putString("WIFI_FALLBACK", (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)) + "/2").commit();
        controller.startFallback(feature);
        clock.advanceTimeBy(3, TimeUnit.MINUTES);
        assertEquals(List.of("wifi_fallback"), reboots());
    }
}
