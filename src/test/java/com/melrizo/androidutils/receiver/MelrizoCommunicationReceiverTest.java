/*
 * Drives the communication receiver through real broadcasts on Robolectric's main looper. Before
 * each test, the app's Dagger dispatching injector is replaced with one that fills the receiver's
 * fields from a local DeviceInfoStore. The tests then read what the receiver wrote from that
 * store's preferences and from the services and broadcasts Robolectric recorded. SEND_DEVICE saves
 * the device and the server settings and then starts RUN_ACTION. UPDATE_LOCATION and EXPORT_LOGS
 * are each passed on to a different target.
 */
package com.melrizo.androidutils.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import app.mdm.DeviceInfoStore;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.melrizo.androidutils.App;

import communication.PlayerCommunication;

import dagger.android.AndroidInjector;
import dagger.android.DaggerApplication_MembersInjector;
import dagger.android.DispatchingAndroidInjector_Factory;

import java.time.Duration;

import javax.inject.Provider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import settings.prefs.ServerTypePrefs;

@RunWith(RobolectricTestRunner.class)
public class MelrizoCommunicationReceiverTest {
    /**
     * The receiver and the assertions share this store and its preferences, so whatever the
     * receiver saves can be read back here.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final DeviceInfoStore store = new DeviceInfoStore(new ServerTypePrefs(app), new Gson());
    private final SharedPreferences prefs = store.localDataSource.prefs;

    /** Injects the receiver the way the app graph does (App's graph is the lead's). */
    @Before
    public void injectReceivers() {
        // Sets each injected field by hand instead of running the real component graph.
        AndroidInjector<MelrizoCommunicationReceiver> injector = receiver -> {
            receiver.app = app;
            receiver.gson = store.gson;
            receiver.mainRepository = store;
            receiver.melrizoCommunication = new PlayerCommunication(app);
        };
        // Returns the same injector for every receiver instance the dispatcher is asked about.
        Provider<AndroidInjector.Factory<?>> factory = () -> (AndroidInjector.Factory<MelrizoCommunicationReceiver>) r -> injector;
        // Installs the dispatcher on the app so that AndroidInjection inside onReceive finds this
        // binding; it must run before any broadcast is sent.
        DaggerApplication_MembersInjector.injectAndroidInjector(app, DispatchingAndroidInjector_Factory.newInstance(
                ImmutableMap.of(MelrizoCommunicationReceiver.class, factory), ImmutableMap.of()));
    }

    /**
     * Sends SEND_DEVICE with the device JSON, a server type and both custom URLs. It then idles
     * the main looper so the receiver runs before the caller asserts.
     */
    private void sendDevice(String device, int serviceType) {
        app.sendBroadcast(new Intent("com.melrizo.action.SEND_DEVICE").putExtra("device", device)
                .putExtra("serviceType", serviceType).putExtra("apiUrl", "http://127.0.0.1:9/")
                .putExtra("mdmUrl", "http://127.0.0.1:9/mdm"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The RUN_ACTION start, if any (the App's own recovery worker may start the service too). */
    private String nextServiceAction() {
        // Advances the looper clock by 2000 ms so that a service start posted with a delay has
        // time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Drains the queue of started services and skips every start whose action is not
        // RUN_ACTION.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if ("RUN_ACTION".equals(started.getAction())) {
                return started.getAction();
            }
        }
        return null;
    }

    @Test
    public void sendDeviceStoresTheDeviceServerTypeAndUrlsThenRunsTheService() {
        // Server type 5 is expected to keep the custom API and MDM URLs. A later send with type 0
        // clears them.
        sendDevice("{\"uuid\":\"u1\",\"accountId\":\"acc-1\",\"name\":\"Lobby\"}", 5);
        assertEquals("u1", store.getDeviceInfo().getUuid());
        assertEquals(5, prefs.getInt("SERVER_TYPE", 0));
        assertEquals("http://127.0.0.1:9/", prefs.getString("CUSTOM_API_URL", null));
        assertEquals("http://127.0.0.1:9/mdm", prefs.getString("CUSTOM_MDM_URL", null));
        assertEquals("RUN_ACTION", nextServiceAction());

        // Another server type clears the custom URLs.
        sendDevice("{\"uuid\":\"u1\"}", 0);
        assertEquals(0, prefs.getInt("SERVER_TYPE", -1));
        assertNull(prefs.getString("CUSTOM_API_URL", null));
        assertNull(prefs.getString("CUSTOM_MDM_URL", null));
    }

    @Test
    public void malformedDeviceChangesNothing() {
        sendDevice("{\"uuid\":\"u1\"}", 3);
        nextServiceAction();
        // The device JSON is malformed, so the UUID, server type 3 and the empty MDM URL from the
        // first send must all stay as they were.
        sendDevice("{\"uuid\": not json", 5);
        assertEquals("u1", store.getDeviceInfo().getUuid());
        assertEquals(3, prefs.getInt("SERVER_TYPE", 0));
        assertNull(prefs.getString("CUSTOM_MDM_URL", null));
    }

    @Test
    public void locationGoesToTheServiceAndLogExportToThePlayer() {
        // The isPaired extra has to reach the started service unchanged.
        app.sendBroadcast(new Intent("com.melrizo.action.UPDATE_LOCATION").putExtra("isPaired", true));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("UPDATE_LOCATION_ACTION", started.getAction());
        assertEquals(true, started.getBooleanExtra("isPaired", false));

        // Only this delivery runs: the host here would hand the player's copy back to this receiver.
        app.sendBroadcast(new Intent("com.melrizo.action.EXPORT_LOGS"));
        // Searches the recorded broadcasts for the copy addressed to the player package.
        java.util.function.Supplier<java.util.Optional<Intent>> toPlayerCopy = () -> shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.melrizo.playe2".equals(i.getPackage())).findFirst();
        // Runs the looper one task at a time and stops as soon as that copy appears. The cap of 50
        // tasks ends the loop if it never appears; the get() that follows then throws and fails
        // the test.
        for (int task = 0; task < 50 && !toPlayerCopy.get().isPresent(); task++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Intent toPlayer = toPlayerCopy.get().get();
        assertEquals("com.melrizo.action.EXPORT_LOGS", toPlayer.getAction());
    }
}
