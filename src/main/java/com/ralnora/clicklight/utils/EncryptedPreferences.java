/*
 * Stores strings through AES/CBC. encrypt makes a fresh 16-byte IV, prepends it to the cipher text
 * and Base64-encodes the result, and getString splits off the first 16 bytes again as the IV.
 * Because the key depends on the device, values copied from another device or package fail to
 * decrypt and read as the default. Longs go through the same path as decimal text. Writes go
 * through EncryptedEditor and take effect only on commit.
 */
package com.ralnora.clicklight.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose values are stored AES encrypted as Base64, with a key made from the
 * device's ANDROID_ID and the package name. A value that is missing or doesn't decrypt reads as
 * the default.
 */
public class EncryptedPreferences {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final SharedPreferences preferences;
    private final SecretKeySpec key;

    public EncryptedPreferences(Context context, SharedPreferences preferences) {
        this.preferences = preferences;
        String seed = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                + context.getPackageName();
        try {
            // SHA-256 gives 32 bytes, so this is an AES-256 key. Any checked exception becomes an
            // IllegalStateException, so construction fails rather than leaving key unset.
            key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8")), "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only tests that the key exists; the value may still fail to decrypt.
     */
    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public String getString(String key, String defaultValue) {
        try {
            // A missing key gives null, which makes Base64.decode throw, so the catch returns the
            // default.
            byte[] data = Base64.decode(preferences.getString(key, null), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Data shorter than 16 bytes is zero-padded by copyOf and then fails in doFinal
            // because the length is negative, so it also reads as the default.
            cipher.init(Cipher.DECRYPT_MODE, this.key, new IvParameterSpec(Arrays.copyOf(data, 16)));
            return new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public long getLong(String key, long defaultValue) {
        try {
            // getString gives null on any failure, and parseLong(null) throws
            // NumberFormatException, so a missing or bad value also returns the default.
            return Long.parseLong(getString(key, null));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public EncryptedEditor newEditor() {
        return new EncryptedEditor();
    }

    /**
     * The random IV is stored in front of the cipher text.
     */
    private String encrypt(String value) {
        try {
            byte[] iv = new byte[16];
            // A new IV for every write, so storing the same value twice gives different text.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
            // copyOf grows iv to the full length, leaving the IV in bytes 0 to 15; the cipher text
            // is copied in from byte 16.
            byte[] data = Arrays.copyOf(iv, 16 + encrypted.length);
            System.arraycopy(encrypted, 0, data, 16, encrypted.length);
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public class EncryptedEditor {

        /**
         * Taken once per EncryptedEditor; nothing is saved until commit.
         */
        private final SharedPreferences.Editor editor = preferences.edit();

        public EncryptedEditor putEncryptedString(String key, String value) {
            editor.putString(key, encrypt(value));
            return this;
        }

        public EncryptedEditor putEncryptedLong(String key, long value) {
            return putEncryptedString(key, Long.toString(value));
        }

        public EncryptedEditor removeKey(String key) {
            editor.remove(key);
            return this;
        }

        public boolean commit() {
            // A synchronous write that returns false if storing failed.
            return editor.commit();
        }
    }
}
