package app.logging;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Thread-local cache for [Mac] instances to avoid repeated Mac.getInstance() calls.
 * Each instance is initialized with [HmacKey.keyBytes].
 */
public final class HmacThreadLocal extends ThreadLocal {
    public final HmacKey key;

    public HmacThreadLocal(HmacKey key) {
        this.key = key;
    }

    @Override
    public Object initialValue() {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            byte[] keyBytes = this.key.keyBytes;
            mac.init(new SecretKeySpec(keyBytes, "HmacSHA256"));
            return mac;
        } catch (GeneralSecurityException ex) {
            // The checked GeneralSecurityException escapes unchecked from the caller's get().
            throw sneakyThrow(ex);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
