package app.core;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the provisioning payloads (BLE writes, SD-card auto-config): Base64 of a 16-byte IV
 * followed by AES-CBC/PKCS5 ciphertext. The key is not part of the program: it comes from the
 * setting melrizo.aesKey (Base64 of 16, 24 or 32 bytes).
 */
public final class AesDecryptor {
    public AesDecryptor(Context context) {
    }

    /** Returns the plain text, or null when the input or the key is not usable. */
    public String decrypt(String encrypted) {
        try {
            byte[] key = Base64.decode(System.getProperty("melrizo.aesKey", ""), Base64.DEFAULT);
            byte[] data = Base64.decode(encrypted, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (Exception | Error e) {
            return null;
        }
    }
}
