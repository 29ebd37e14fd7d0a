package net.caldetra.mea.util;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC encryption of stored strings. Keys and cipher texts are Base64 text; the random IV is
 * stored in front of the cipher bytes. Empty input stays empty.
 */
public class AESEncryption {
    private static final String TAG = "AESEncryption";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private static AESEncryption sInstance = null;

    private final SecureRandom mRandom = new SecureRandom();

    public static AESEncryption getInstance() {
        if (sInstance == null) {
            sInstance = new AESEncryption();
        }
        return sInstance;
    }

    private AESEncryption() {
    }

    /**
     * Returns a new random 128 bit key as Base64 text, or "" if no key could be generated.
     */
    public String generateAESKey() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128, mRandom);
            return Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "generateAESKey - " + e.getMessage());
            return "";
        }
    }

    /**
     * Encrypts the text with the Base64 key; returns "" for empty input or on failure.
     */
    public String encodeString(String text, String key) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            mRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, toKey(key), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
            byte[] result = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "encodeString - " + e.getMessage());
            return "";
        }
    }

    /**
     * Reverses encodeString; returns "" for empty input or when the text cannot be decrypted with
     * the key.
     */
    public String decodeString(String encoded, String key) {
        if (encoded == null || encoded.isEmpty()) {
            return "";
        }
        try {
            byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, toKey(key), new IvParameterSpec(data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "decodeString - " + e.getMessage());
            return "";
        }
    }

    private SecretKeySpec toKey(String key) {
        return new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES");
    }
}
