package com.melrizo.androidutils.data.remote;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a request for the management server. The signed map's key=value pairs, sorted by key,
 * are joined by '&' with "expires=<Expires>" last; the signature is the lowercase hex of
 * HMAC-SHA256 over that text with the key pair's secret. A value that is not a string is signed
 * as its JSON, the body Retrofit sends.
 */
public final class SigningInterceptor implements RequestSigner {
    /** How long a signature stays valid, in seconds. */
    public static final long VALIDITY_SECONDS = 300L;

    private static final Gson GSON = new Gson();

    public final String accessKeyId;
    private final String secret;

    public SigningInterceptor(String accessKeyId, String secret) {
        this.accessKeyId = accessKeyId;
        this.secret = secret;
    }

    @Override
    public ApiSecure sign(Map<String, Object> params) {
        long expires = System.currentTimeMillis() / 1000L + VALIDITY_SECONDS;
        StringBuilder canonical = new StringBuilder();
        for (Map.Entry<String, Object> e : new TreeMap<>(params).entrySet()) {
            Object v = e.getValue();
            canonical.append(e.getKey()).append('=').append(v instanceof String ? (String) v : GSON.toJson(v)).append('&');
        }
        canonical.append("expires=").append(expires);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec((secret == null ? "" : secret).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(canonical.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return new ApiSecure(accessKeyId, hex.toString(), expires);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public ApiSecure createRequest(Map<String, Object> params) {
        return sign(params);
    }
}
