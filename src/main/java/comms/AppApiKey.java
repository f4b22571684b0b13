package comms;

import app.core.AesDecryptor;

import com.melrizo.androidutils.App;

/**
 * The key pairs the program signs its requests with. The key material is not part of the
 * program: it comes from settings (system properties melrizo.apiKeyId, melrizo.apiSecretKey,
 * melrizo.appKey, melrizo.remoteControlKeyId, melrizo.remoteControlSecretKey).
 */
public final class AppApiKey {
    public final String apiKeyId;
    public final String apiSecretKey;
    public final String appKey;
    public final String remoteControlKeyId;
    public final String remoteControlSecretKey;

    public AppApiKey(App app, AesDecryptor aesDecryptor) {
        apiKeyId = System.getProperty("melrizo.apiKeyId", "");
        apiSecretKey = System.getProperty("melrizo.apiSecretKey", "");
        appKey = System.getProperty("melrizo.appKey", "");
        remoteControlKeyId = System.getProperty("melrizo.remoteControlKeyId", "");
        remoteControlSecretKey = System.getProperty("melrizo.remoteControlSecretKey", "");
    }
}
