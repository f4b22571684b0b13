/*
 * Tests the REST layer: request signing, the choice of MDM base URL, and a full signed fetch
 * against a MockWebServer. The hmac helper computes the lowercase hex HMAC-SHA256 of a canonical
 * string. The tests compare that value with what SigningInterceptor produces and with what arrives
 * in the request's query string. tearDown clears the key and URL system properties, because they
 * are process-wide and would otherwise carry into later tests.
 */
package com.melrizo.androidutils.data.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.mdm2.ApiServiceFactory;
import app.mdm2.MdmApiClients;

import com.google.gson.Gson;

import comms.AppApiKey;

import factories.CompositeFactory;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import remote.RemoteModule;
import settings.prefs.ServerTypePrefs;

@RunWith(RobolectricTestRunner.class)
public class RestLayerTest {
    private final MockWebServer server = new MockWebServer();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        System.clearProperty("melrizo.apiKeyId");
        System.clearProperty("melrizo.apiSecretKey");
        System.clearProperty("melrizo.mdmUrl");
    }

    private static String hmac(String secret, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        // %02x prints two lowercase hex digits per byte, with negative bytes shown as their
        // unsigned value, so 32 bytes become 64 characters.
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test
    public void signerSignsTheSortedMapTheBodyJsonAndTheExpiry() throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("accessPassword", "1234");
        Map<String, Object> params = new HashMap<>();
        params.put("UUID", "u1");
        params.put("Name", "updateHeartBeat");
        params.put("payload", body);
        long now = System.currentTimeMillis() / 1000L;
        ApiSecure secure = new SigningInterceptor("id", "secret").sign(params);
        assertEquals("id", secure.accessKeyId);
        // The expiry is in epoch seconds, at least VALIDITY_SECONDS after the second taken before
        // signing.
        assertTrue(secure.expires >= now + SigningInterceptor.VALIDITY_SECONDS);
        // Keys are sorted case-sensitively, uppercase first (Name, UUID, payload), the nested map
        // is written as compact JSON, and expires comes last.
        String canonical = "Name=updateHeartBeat&UUID=u1&payload={\"accessPassword\":\"1234\"}&expires=" + secure.expires;
        assertEquals(hmac("secret", canonical), secure.signature);
        // A different secret must change the signature for the same parameters.
        assertNotEquals(secure.signature, new SigningInterceptor("id", "other").sign(params).signature);
    }

    @Test
    public void mdmBaseUrlFollowsTheServerType() {
        ServerTypePrefs prefs = new ServerTypePrefs(context);
        MdmUrlResolver resolver = new MdmUrlResolver(prefs);
        // With no server type stored there is no base URL.
        assertNull(resolver.resolveMdmBaseUrl());
        prefs.prefs.edit().putInt("SERVER_TYPE", 4).commit();
        assertEquals("https://mdm-api.sandbox.example/api/", resolver.resolveMdmBaseUrl().toString());
        prefs.prefs.edit().putInt("SERVER_TYPE", 5).putString("CUSTOM_MDM_URL", "http://10.1.2.3:81").commit();
        // The custom type uses the stored URL with /api/ appended.
        assertEquals("http://10.1.2.3:81/api/", resolver.resolveMdmBaseUrl().toString());
        prefs.prefs.edit().remove("CUSTOM_MDM_URL").commit();
        // The custom type without a stored URL yields null rather than falling back to a preset.
        assertNull(resolver.resolveMdmBaseUrl());
    }

    @Test
    public void deviceInfoIsFetchedSignedFromTheCustomMdmServer() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"isActiveDevice\":true}"));
        server.start();
        System.setProperty("melrizo.apiKeyId", "app-id");
        System.setProperty("melrizo.apiSecretKey", "app-secret");
        // This property points at a port where nothing listens; the request still reaching the
        // mock server shows the custom URL from the prefs is used here.
        System.setProperty("melrizo.mdmUrl", "http://127.0.0.1:1/api/");
        ServerTypePrefs prefs = new ServerTypePrefs(context);
        prefs.prefs.edit().putInt("SERVER_TYPE", 5).putString("CUSTOM_MDM_URL", server.url("/").toString()).commit();
        Gson gson = new Gson();
        AppApiKey keys = new AppApiKey(null, null);
        RemoteModule module = new RemoteModule();
        ApiServiceFactory location = new ApiServiceFactory(module, () -> gson, () -> new MdmUrlResolver(prefs), HttpLoggingInterceptor::new, 2);
        ApiServiceFactory mdm = new ApiServiceFactory(module, () -> gson, () -> new MdmUrlResolver(prefs), HttpLoggingInterceptor::new, 1);
        RemoteApiClient client = new RemoteApiClient(gson, keys, (LocationApi) location.get(), (MdmApi) mdm.get(),
                (GoogleGeolocationApi) new CompositeFactory(module, () -> gson, HttpLoggingInterceptor::new).get(),
                (MdmApiClients) new ApiServiceFactory(() -> keys, () -> prefs, () -> gson).get());

        Map<String, Object> info = client.fetchDeviceInfo("u1").blockingGet();

        assertEquals(Boolean.TRUE, info.get("isActiveDevice"));
        RecordedRequest request = server.takeRequest();
        // The stored URL gets /api/ appended and the UUID becomes the last path segment.
        assertEquals("/api/device-info/u1", request.getRequestUrl().encodedPath());
        String expires = request.getRequestUrl().queryParameter("Expires");
        assertEquals("app-id", request.getRequestUrl().queryParameter("AccessKeyId"));
        // The signed Name is the path without the UUID; Expires is read back from the query so the
        // expected signature can be recomputed.
        assertEquals(hmac("app-secret", "Name=/api/device-info&UUID=u1&expires=" + expires),
                request.getRequestUrl().queryParameter("Signature"));
    }
}
