package app.core;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the values a BLE client sends encrypted (the account id, the Wi-Fi password).
 * A value is Base64 of a 16-byte IV followed by the AES/CBC/PKCS5Padding ciphertext of the UTF-8
 * text. The key is the setting {@link #KEY_SETTING} (Base64 of 16, 24 or 32 bytes) in the app's
 * settings file, the SharedPreferences named after the package.
 */
public final class AesDecryptor {
    public static final String KEY_SETTING = "AES_KEY";

    public final Context context;

    public AesDecryptor(Context context) {
        this.context = context;
    }

    public String decrypt(String value) throws Exception {
        String key = context.getSharedPreferences(context.getPackageName(), 0).getString(KEY_SETTING, null);
        if (key == null) {
            throw new IllegalStateException("no " + KEY_SETTING + " setting");
        }
        byte[] data = Base64.decode(value, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(data, 0, 16)));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }
}
