package com.belnono.ssh.config;

import android.content.SharedPreferences;
import android.util.Base64;

import com.belnono.ssh.util.crypto.DerivationParams;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences over a preferences file whose values are stored encrypted: each value gets a
 * random salt and IV, and its key is derived by PBKDF2 with the DerivationParams defaults. Only
 * the members the app uses are supported.
 */
public class SecurePreferences implements SharedPreferences {

    private static final String PASSWORD = "com.belnono.ssh.secure";
    private final SharedPreferences store;
    private final DerivationParams params = new DerivationParams.Builder(PASSWORD).build();
    private final SecureRandom random = new SecureRandom();

    public SecurePreferences(SharedPreferences store) {
        this.store = store;
    }

    private Cipher cipher(int mode, byte[] salt, byte[] iv) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(params.getPassword(), salt, params.getIterations(), params.getKeySize());
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmac" + params.getDigest().name()).generateSecret(spec).getEncoded();
        String algorithm = params.getCipher().name();
        Cipher cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
        return cipher;
    }

    String encrypt(String value) {
        try {
            byte[] salt = new byte[params.getSaltLength()];
            byte[] iv = new byte[16];
            random.nextBytes(salt);
            random.nextBytes(iv);
            byte[] data = cipher(Cipher.ENCRYPT_MODE, salt, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
            return encode(salt) + ":" + encode(iv) + ":" + encode(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    String decrypt(String stored) {
        try {
            String[] parts = stored.split(":");
            byte[] data = cipher(Cipher.DECRYPT_MODE, decode(parts[0]), decode(parts[1])).doFinal(decode(parts[2]));
            return new String(data, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }

    @Override
    public String getString(String key, String defValue) {
        String stored = store.getString(key, null);
        return stored == null ? defValue : decrypt(stored);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        String value = getString(key, null);
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    @Override
    public boolean contains(String key) {
        return store.contains(key);
    }

    @Override
    public Editor edit() {
        final Editor editor = store.edit();
        return new Editor() {
            @Override
            public Editor putString(String key, String value) {
                editor.putString(key, encrypt(value));
                return this;
            }

            @Override
            public Editor putBoolean(String key, boolean value) {
                return putString(key, String.valueOf(value));
            }

            @Override
            public Editor remove(String key) {
                editor.remove(key);
                return this;
            }

            @Override
            public boolean commit() {
                return editor.commit();
            }

            @Override
            public void apply() {
                editor.apply();
            }

            @Override
            public Editor putStringSet(String key, Set<String> values) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Editor putInt(String key, int value) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Editor putLong(String key, long value) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Editor putFloat(String key, float value) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Editor clear() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public Map<String, ?> getAll() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getInt(String key, int defValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getLong(String key, long defValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public float getFloat(String key, float defValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException();
    }
}
