/*
 * Sends a media-mounted broadcast to the SD card receiver for a temporary mount that holds
 * encrypted auto-config files. It then checks which Wi-Fi networks were added and which reasons
 * the event log shows. The test sets the AES key through a system property and makes the IO
 * scheduler run synchronously, so the scan has finished by the time onReceive returns. It also
 * builds the scanner's dependencies by hand.
 */
package com.melrizo.androidutils.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import app.connectivity.AppContextHolder;
import app.logging.EventLogger;
import app.mdm.DeviceInfoStore;
import app.mdm2.MdmApiClients;

import com.google.gson.Gson;
import com.melrizo.androidutils.App;
import com.melrizo.androidutils.data.remote.MdmUrlResolver;
import com.melrizo.androidutils.provisioning.AutoConfigScanner;
import com.melrizo.optlog.OptLogger;

import comms.AppApiKey;
import communication.PlayerCommunication;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import scheduling.AndroidSchedulerProvider;
import settings.prefs.ServerTypePrefs;

@RunWith(RobolectricTestRunner.class)
public class SdCardReceiverTest {
    @After
    public void tearDown() {
        // Undoes the scheduler hook and the key property so neither reaches other tests.
        RxJavaPlugins.reset();
        System.clearProperty("melrizo.aesKey");
    }

    /** Base64 of a random IV and the AES-CBC ciphertext, as the payloads come. */
    private static String encrypt(byte[] key, String plain) throws Exception {
        // A fresh 16-byte IV, which is one AES block, goes in front of the ciphertext so the
        // reader can split it off before decrypting.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[16 + body.length];
        System.arraycopy(iv, 0, all, 0, 16);
        System.arraycopy(body, 0, all, 16, body.length);
        return Base64.getEncoder().encodeToString(all);
    }

    @Test
    public void mountedAutoConfigJoinsItsWifisRejectsEthernetAndSkipsWhatDoesNotDecrypt() throws Exception {
        // The trampoline scheduler runs the IO work on the calling thread, so everything the
        // receiver starts is done before the assertions.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // 16 ASCII bytes give an AES-128 key. The same bytes encrypt the payload and, as Base64 in
        // the property, are what the receiver decrypts with.
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        System.setProperty("melrizo.aesKey", Base64.getEncoder().encodeToString(key));
        File mount = Files.createTempDirectory("sdcard").toFile();
        File dir = new File(mount, "autoconfig");
        dir.mkdirs();
        String payload = "{\"wifis\":[{\"ssid\":\"Office\",\"security\":\"WPA2\",\"psk\":\"secret-1\"},"
                + "{\"ssid\":\"Lobby\",\"security\":\"OPEN\"}],\"ethernets\":[{\"name\":\"eth0\",\"security\":\"OPEN\"}]}";
        // x.cfg holds two Wi-Fi networks and one Ethernet entry. The test expects both networks to
        // be added and the Ethernet entry to be rejected.
        Files.writeString(new File(dir, "x.cfg").toPath(), "{\"data\":\"" + encrypt(key, payload) + "\"}");
        // y.cfg holds Base64 that is not a valid encryption under the key, so it is expected to be
        // logged as decrypt_failed and skipped.
        Files.writeString(new File(dir, "y.cfg").toPath(), "{\"data\":\"bm90IGEgcGF5bG9hZA==\"}");

        App app = (App) RuntimeEnvironment.getApplication();
        SdCardReceiver receiver = new SdCardReceiver();
        ServerTypePrefs prefs = new ServerTypePrefs(app);
        AppContextHolder mdm = new AppContextHolder(app, new AndroidSchedulerProvider(), new DeviceInfoStore(prefs, new Gson()),
                new PlayerCommunication(app), new MdmUrlResolver(prefs), new MdmApiClients(new AppApiKey(null, null)), new Gson());
        receiver.autoConfigScanner = new AutoConfigScanner(mdm, new Gson());
        // The intent's data URI points at the mount root, and the receiver looks for the
        // autoconfig folder under it.
        receiver.onReceive(Receivers.context(), new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(mount)));

        Set<String> ssids = new TreeSet<>();
        for (WifiConfiguration c : ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks()) {
            ssids.add(c.SSID);
        }
        // WifiConfiguration keeps SSIDs wrapped in quotes. The TreeSet makes the comparison
        // independent of order.
        assertEquals(Set.of("\"Lobby\"", "\"Office\""), ssids);
        // Reads the current log segment as ASCII to look for the logged reasons and the
        // processed-file count of 1.
        String log = new String(Files.readAllBytes(((OptLogger) EventLogger.sink).findCurrentSegment().toPath()), StandardCharsets.US_ASCII);
        assertTrue(log, log.contains("reason=ethernet_unsupported"));
        assertTrue(log, log.contains("reason=decrypt_failed"));
        assertTrue(log, log.contains("files=1"));
    }
}
