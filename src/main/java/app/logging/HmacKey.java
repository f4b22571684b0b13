package app.logging;

/**
 * Holder for HMAC key with thread-local [Mac] instances.
 *
 * @property keyBytes Raw key bytes
 * @property macCache Thread-local cache of [Mac] instances initialized with this key
 */
public final class HmacKey {
    /** Raw key bytes */
    public final byte[] keyBytes;

    /** Thread-local cache of [Mac] instances initialized with this key */
    public final HmacThreadLocal macCache;

    /**
     * Lowercase hex digits indexed by nibble value 0..15.
     */
    public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public HmacKey(byte[] keyBytes) {
        // The array is kept without copying, so a later change to it reaches Macs first created
        // after that change.
        this.keyBytes = keyBytes;
        this.macCache = new HmacThreadLocal(this);
    }
}
