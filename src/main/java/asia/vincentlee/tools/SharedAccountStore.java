/*
 * Keeps one username and password pair in the "toolbox_settings" preferences. Each value is
 * encrypted with AES-GCM under a key held in the Android Keystore and generated on first use.
 * Readers get an empty string when nothing is stored or decryption fails, and every accessor is
 * synchronized on the instance.
 */
package asia.vincentlee.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SharedAccountStore {
    private static final String ALIAS = "vincent-tools-shared-account-v1";
    private static final String USERNAME = "shared_account_username_enc";
    private static final String PASSWORD = "shared_account_password_enc";
    private final SharedPreferences preferences;
    SharedAccountStore(Context context) {
        preferences = context.getSharedPreferences("toolbox_settings", Context.MODE_PRIVATE);
    }
    synchronized String username() { return decrypt(preferences.getString(USERNAME, "")); }
    synchronized String password() { return decrypt(preferences.getString(PASSWORD, "")); }
    /**
     * Both values are encrypted before anything is written. If either encryption throws, nothing
     * is stored and false is returned. apply writes asynchronously.
     */
    synchronized boolean save(String username, String password) {
        try {
            String encryptedUser = encrypt(username);
            String encryptedPassword = encrypt(password);
            preferences.edit().putString(USERNAME, encryptedUser).putString(PASSWORD, encryptedPassword).apply();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
    synchronized void clear() { preferences.edit().remove(USERNAME).remove(PASSWORD).apply(); }
    // Stored form: Base64 of the 12-byte GCM IV followed by the ciphertext.
    private String encrypt(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher generates a fresh one on each call, which getIV then
        // reads back.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = cipher.getIV();
        byte[] ciphertext = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] blob = ByteBuffer.allocate(iv.length + ciphertext.length)
                .put(iv).put(ciphertext).array();
        return Base64.encodeToString(blob, Base64.NO_WRAP);
    }
    /**
     * The first 12 bytes are read as the IV and the rest as ciphertext with a 128-bit tag. doFinal
     * fails on a truncated or altered blob, or on one made under a different key, and any such
     * failure returns an empty string.
     */
    private String decrypt(String value) {
        try {
            if (value == null || value.isEmpty()) return "";
            ByteBuffer buffer = ByteBuffer.wrap(Base64.decode(value, Base64.NO_WRAP));
            byte[] iv = new byte[12];
            buffer.get(iv);
            byte[] ciphertext = new byte[buffer.remaining()];
            buffer.get(ciphertext);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        }
    }
    /**
     * Reuses the key under ALIAS if present. Because randomized encryption is required, callers
     * cannot supply their own IV when encrypting.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }
}
