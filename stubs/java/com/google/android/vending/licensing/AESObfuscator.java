// Stand-in for the Google Play License Verification Library's
// com.google.android.vending.licensing.AESObfuscator (the LVL is not served): AES obfuscation with a
// key derived from the app's salt, application id and device id.
package com.google.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator implements Obfuscator {

    /**
     * This header text differs from the one in the library's class, which has no google segment
     * after com.
     */
    private static final String HEADER = "com.google.android.vending.licensing.AESObfuscator-1|";
    private static final byte[] IV = new byte[16];

    private final SecretKey mKey;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            // The key is derived with PBKDF2WithHmacSHA1, whereas the library's class uses a
            // PBE-with-SHA-and-AES key factory, so the two derive different keys from the same
            // salt and ids.
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);
            mKey = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    @Override
    public String obfuscate(String original, String key) {
        if (original == null) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(IV));
            byte[] data = (HEADER + key + original).getBytes(StandardCharsets.UTF_8);
            return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    @Override
    public String unobfuscate(String obfuscated, String key) throws ValidationException {
        if (obfuscated == null) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(IV));
            String result = new String(cipher.doFinal(Base64.decode(obfuscated, Base64.DEFAULT)),
                    StandardCharsets.UTF_8);
            if (!result.startsWith(HEADER + key)) {
                throw new ValidationException("Header not found (invalid data or key): " + obfuscated);
            }
            return result.substring(HEADER.length() + key.length());
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new ValidationException(e.getMessage() + ": " + obfuscated);
        }
    }
}
