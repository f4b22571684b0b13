/*
 * Robolectric tests that drive the BLE provisioning stack the way a phone would: they call the
 * GATT server's own callback with write and read requests, then run the main looper. Setup puts
 * the AES key into a system property, saves device info with account account-7 and pairing code
 * 4711, turns the shadow adapter on, starts the BluetoothController and acknowledges each service
 * addition so all three services exist. Each test authenticates with an account id encrypted the
 * way the client does it. It then checks what the server answered, broadcast, started, configured
 * or injected.
 */
package app.ble.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Base64;
import android.view.InputEvent;
import android.view.KeyEvent;

import app.connectivity.BluetoothController;
import app.core.AesDecryptor;

import com.melrizo.androidutils.data.entity.DeviceInfo;

import communication.PlayerCommunication;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import app.mdm.DeviceInfoStore;
import com.google.gson.Gson;
import settings.prefs.ServerTypePrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import scheduling.AndroidSchedulerProvider;

/** A BLE client against the three GATT services, through the server's own callback. */
@RunWith(RobolectricTestRunner.class)
public class GattServersTest {
    /**
     * AUTH is looked up under each of the three services, so each service carries a characteristic
     * with that UUID.
     */
    private static final UUID AUTH = UUID.fromString("d921a1a6-098e-11ec-9a03-0242ac130003");
    private static final UUID REMOTE = UUID.fromString("9da889ae-181a-11ee-be56-0242ac120002");
    private static final UUID KEYCODE = UUID.fromString("0d7ab006-1bc5-11ee-be56-0242ac120002");
    private static final UUID WIFI = UUID.fromString("94bae352-280c-4b2b-9a69-1c779375185f");
    private static final UUID CONFIG = UUID.fromString("4436cc88-7ba8-4a06-9b5b-5542717680fb");
    private static final UUID LIST = UUID.fromString("c67c8c04-12e0-4eac-9179-3fb7f7ea2b75");
    private static final UUID STATUS = UUID.fromString("98523b8a-057a-11ec-9a03-0242ac130003");
    private static final UUID SETUP = UUID.fromString("00358344-a135-11ee-8c90-0242ac120002");
    private static final UUID INFO = UUID.fromString("a4c01f4d-503a-43a3-a01c-43e0b8ba2d40");
    /**
     * A 16-byte key, so AES-128. Setup gives it to the program as Base64, and encrypt() uses it
     * directly.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    /** Records the key events the program injects. */
    @Implements(InputManager.class)
    public static class RecordingInputManager extends ShadowInputManager {
        /**
         * Static because Robolectric creates the shadow itself. The list is thread-safe because
         * the keycode test polls it while events may be added from another thread.
         */
        static final List<KeyEvent> keys = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected boolean injectInputEvent(InputEvent event, int mode) {
            // Every injected event is taken to be a KeyEvent; returning true reports the injection
            // as done.
            keys.add((KeyEvent) event);
            return true;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A remote device built from a fixed address stands for the phone in every request.
     */
    private final BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    private BluetoothGattServer server;
    /**
     * Incremented before each request, so each read and write gets a distinct id.
     */
    private int requestId;

    @Before
    public void startServers() {
        System.setProperty("melrizo.aesKey", Base64.encodeToString(KEY, Base64.NO_WRAP));
        DeviceInfo info = new DeviceInfo();
        info.setAccountId("account-7");
        info.setPairingCode("4711");
        BluetoothManager manager = app.getSystemService(BluetoothManager.class);
        // The shadow adapter is marked on before the controller is started and refreshed.
        shadowOf(manager.getAdapter()).setState(BluetoothAdapter.STATE_ON);
        DeviceInfoStore store = new DeviceInfoStore(new ServerTypePrefs(app), new Gson());
        store.saveDeviceInfo(info);
        BluetoothController controller = new BluetoothController(new PlayerCommunication(app), store,
                new AesDecryptor(app), manager, app, new AndroidSchedulerProvider());
        controller.setRunning(true);
        controller.refresh();
        // The shadowed server whose callback the helpers call and whose responses read() collects.
        server = controller.gattServers.gattServer;
        // The stack reports each service added; the servers then add the next one.
        callback().onServiceAdded(0, server.getService(REMOTE));
        idle();
        callback().onServiceAdded(0, server.getService(WIFI));
        idle();
        // After two acknowledged additions the third service, SETUP, is present; this check stops
        // the tests from running against a partial server.
        assertNotNull(server.getService(SETUP));
    }

    @Test
    public void authAcceptsOnlyTheDevicesAccount() throws Exception {
        // account-8 differs from the stored account-7, so no admin broadcast is sent and a later
        // LIST read is refused with a null response.
        write(WIFI, AUTH, "{\"accId\": \"" + encrypt("account-8") + "\"}");
        // A toast appears even for the wrong account, and its text is pinned here.
        assertEquals("Acme Admin App Connected", ShadowToast.getTextOfLatestToast());
        assertTrue(adminBroadcasts().isEmpty());
        assertNull(read(WIFI, LIST, 0));

        // The matching account produces exactly one admin broadcast, sent to a fixed package with
        // adminConnected set to true.
        write(WIFI, AUTH, "{\"accId\": \"" + encrypt("account-7") + "\"}");
        List<Intent> sent = adminBroadcasts();
        assertEquals(1, sent.size());
        assertEquals("com.melrizo.playe2", sent.get(0).getPackage());
        assertTrue(sent.get(0).getBooleanExtra("adminConnected", false));
    }

    @Test
    public void wifiListIsReadInPiecesFromOffsets() throws Exception {
        // 40 distinct networks plus a second network-0 with a weaker signal (-60 against -50), so
        // one name appears twice.
        List<ScanResult> scan = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            // BSSIDs run from 02:00:00:00:00:10 for i = 0 to 02:00:00:00:00:49 for i = 39.
            scan.add(ShadowScanResult.newInstance("network-" + i, "02:00:00:00:00:" + (10 + i), "", -50, 2412));
        }
        scan.add(ShadowScanResult.newInstance("network-0", "02:00:00:00:01:00", "", -60, 2412));
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(scan);
        write(WIFI, AUTH, "{\"accId\": \"" + encrypt("account-7") + "\"}");

        byte[] whole = read(WIFI, LIST, 0);
        // A read at offset 100 must return exactly the bytes from index 100 of the whole value, as
        // a BLE long read continues.
        byte[] tail = read(WIFI, LIST, 100);
        assertArrayEquals(Arrays.copyOfRange(whole, 100, whole.length), tail);
        // A read at the end (a length that fills whole chunks) gets an empty value.
        assertEquals(0, read(WIFI, LIST, whole.length).length);
        // Even with 41 scan entries, the value must stay within 512 bytes, the GATT attribute
        // value limit.
        assertTrue(whole.length <= 512);
        JSONArray data = new JSONObject(new String(whole, StandardCharsets.UTF_8)).getJSONArray("data");
        assertEquals("network-0", data.getJSONObject(0).getString("ssid"));
        // network-1 follows network-0 directly, so the weaker duplicate of network-0 does not sit
        // between them.
        assertEquals("network-1", data.getJSONObject(1).getString("ssid"));
    }

    @Test
    public void wifiConfigWriteJoinsTheNetworkAndNotifiesTheStatus() throws Exception {
        // Authenticates on the SETUP service before its reads and writes.
        write(SETUP, AUTH, "{\"accId\": \"" + encrypt("account-7") + "\"}");
        byte[] infoBytes = read(SETUP, INFO, 0);
        JSONObject info = new JSONObject(new String(infoBytes, StandardCharsets.UTF_8));
        assertEquals("4711", info.getString("pairingCode"));
        assertTrue(info.getBoolean("paired"));
        // A read at the value's length returns zero bytes, as with the Wi-Fi list.
        assertEquals(0, read(SETUP, INFO, infoBytes.length).length);
        // A config without an ssid is refused, and the status says so.
        write(SETUP, CONFIG, "{\"security\":\"WPA\"}");
        // A config without an ssid sets the status value to failed.
        assertEquals("failed", new String(read(SETUP, STATUS, 0), StandardCharsets.UTF_8));
        // The password is encrypted in the same IV-prefixed format as the account id.
        String config = "{\"ssid\":\"Office\",\"security\":\"WPA\",\"hidden\":false,\"password\":\"" + encrypt("s3cret!") + "\"}";
        // The config is written in two pieces split at character 20; neither half is valid JSON,
        // so the server must join them before it parses.
        write(SETUP, CONFIG, config.substring(0, 20));
        write(SETUP, CONFIG, config.substring(20));

        WifiManager wifi = app.getSystemService(WifiManager.class);
        // The first configured network is the joined one, with the SSID and the decrypted password
        // both quoted.
        WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"Office\"", joined.SSID);
        assertEquals("\"s3cret!\"", joined.preSharedKey);
        // The last enabled network id equals the added config's id, so the server switched to it.
        assertEquals(joined.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        // A CONNECTED state for network type 1, ConnectivityManager.TYPE_WIFI, sent as
        // NETWORK_STATE_CHANGED, moves the status from failed to connected.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                1, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        idle();
        assertEquals("connected", server.getService(SETUP).getCharacteristic(STATUS).getStringValue(0));
    }

    @Test
    @Config(shadows = RecordingInputManager.class)
    public void keycodeOpensSettingsOrIsInjected() throws Exception {
        write(REMOTE, AUTH, "{\"accId\": \"" + encrypt("account-7") + "\"}");
        // Keycode 176 is KEYCODE_SETTINGS; it starts the settings activity instead of being
        // injected.
        write(REMOTE, KEYCODE, "176");
        assertEquals("android.settings.SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

        write(REMOTE, KEYCODE, String.valueOf(KeyEvent.KEYCODE_VOLUME_UP));
        // Waits up to 50 × 100 ms = 5 s for the down and up events of the injected volume key.
        for (int i = 0; i < 50 && RecordingInputManager.keys.size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, RecordingInputManager.keys.size());
        assertEquals(KeyEvent.ACTION_DOWN, RecordingInputManager.keys.get(0).getAction());
        assertEquals(KeyEvent.KEYCODE_VOLUME_UP, RecordingInputManager.keys.get(1).getKeyCode());
        // An injected key starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private BluetoothGattServerCallback callback() {
        // The callback the servers registered with the shadow server; the tests call it the way
        // the stack would.
        return shadowOf(server).getGattServerCallback();
    }

    private static void idle() {
        // Runs everything queued on the main looper, so work the servers posted finishes before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void write(UUID service, UUID characteristic, String value) {
        // A write with preparedWrite false, responseNeeded true and offset 0, followed by running
        // the posted handling.
        callback().onCharacteristicWriteRequest(phone, ++requestId, server.getService(service).getCharacteristic(characteristic),
                false, true, 0, value.getBytes(StandardCharsets.UTF_8));
        idle();
    }

    /** The value the server answered the read with (null for a refusal). */
    private byte[] read(UUID service, UUID characteristic, int offset) {
        // Earlier responses are cleared, so get(0) is this read's answer and not an earlier
        // write's.
        shadowOf(server).clearResponses();
        callback().onCharacteristicReadRequest(phone, ++requestId, offset, server.getService(service).getCharacteristic(characteristic));
        idle();
        return shadowOf(server).getResponses().get(0);
    }

    private List<Intent> adminBroadcasts() {
        List<Intent> out = new ArrayList<>();
        // Keeps only broadcasts with the admin action and ignores the rest.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.melrizo.action.CONNECT_WIFI_ADMIN".equals(intent.getAction())) {
                out.add(intent);
            }
        }
        return out;
    }

    /**
     * Does what the client does: AES-CBC with PKCS5 padding and a random 16-byte IV, sent as
     * Base64 of the IV followed by the ciphertext. For account-7, the 9 bytes pad to one 16-byte
     * block, so the decoded value is 32 bytes.
     */
    private static String encrypt(String text) throws Exception {
        byte[] iv = new byte[16];
        new java.security.SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // copyOf grows the IV array to 16 plus the body length, and arraycopy fills the tail with
        // the ciphertext.
        byte[] all = Arrays.copyOf(iv, 16 + body.length);
        System.arraycopy(body, 0, all, 16, body.length);
        return Base64.encodeToString(all, Base64.NO_WRAP);
    }
}
