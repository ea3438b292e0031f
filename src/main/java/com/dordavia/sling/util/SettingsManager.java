/*
 * Provides typed access to the database settings store and keeps a per-key in-memory cache of
 * parsed values. Getters return the cached value when there is one; otherwise they read the stored
 * string and parse it, caching on success and returning the default when the value is missing or
 * cannot be parsed. Setters cache only after the store reports a successful save. The secure
 * variants encrypt both key and value with AesHelper, using a key set once in the constructor, and
 * then reuse the plain string path, so their cache entries hold ciphertext under the encrypted
 * key.
 */
package com.dordavia.sling.util;

import android.util.Log;

import com.dordavia.sling.exceptions.EncryptionException;
import com.framework.core.logging.AppLogger;

import java.util.HashMap;

/**
 * SettingsManager Class
 * Wrapper Helper class around settings DAO
 */
public class SettingsManager {

    final private static SettingsManager instance = new SettingsManager();

    /**
     * Holds the parsed value per key (Integer, Long, Boolean, String or a deserialized object), or
     * null after a successful null string or object write.
     */
    private HashMap<String, Object> cache = new HashMap<>();

    private final com.dordavia.sling.database.SettingsManager preferences = com.dordavia.sling.database.SettingsManager.getInstance();

    /**
     * Shared by every encrypt and decrypt call; only the constructor assigns it.
     */
    private byte[] secretKey;

    private SettingsManager() {
        try {
            secretKey = AesHelper.toKeyBytes("");
        } catch (EncryptionException e) {
            AppLogger.log(Log.ERROR, "SettingsManager", "FATAL ERROR : scriptEnabler failed with " + e.getMessage());
        }
    }

    public static SettingsManager getInstance() {
        return instance;
    }

    public int getInt(String key, int defaultValue) {
        if (cache.containsKey(key)) {
            int cachedValue = (int) cache.get(key);
            return cachedValue;
        }

        try {
            // A missing (null) or non-numeric value makes parseInt throw, and the default is
            // returned without caching, so the store is read again next time. A stored "12" gives
            // 12 and is cached.
            int parsedValue = Integer.parseInt(preferences.getSetting(key));
            cache.put(key, parsedValue);
            return parsedValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public void putInt(String key, int value) {
        if (preferences.saveSetting(key, String.valueOf(value)))
            cache.put(key, value);
    }

    public long getLong(String key, long defaultValue) {
        if (cache.containsKey(key)) {
            // Casting an Object to long unboxes it as Long, so a key cached as an Integer by
            // putInt or getInt throws ClassCastException here; each key must keep one type.
            long cachedValue = (long) cache.get(key);
            return cachedValue;
        }

        try {
            long parsedValue = Long.parseLong(preferences.getSetting(key));
            cache.put(key, parsedValue);
            return parsedValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public void putLong(String key, long value) {
        if (preferences.saveSetting(key, String.valueOf(value)))
            cache.put(key, value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        if (cache.containsKey(key)) {
            boolean cachedValue = (boolean) cache.get(key);
            return cachedValue;
        }

        try {
            String readValue = preferences.getSetting(key);
            // Checked before parsing because Boolean.parseBoolean returns false for null instead
            // of throwing; any text other than "true" (case ignored) parses to false and is
            // cached.
            if (readValue == null)
                return defaultValue;
            boolean parsedValue = Boolean.parseBoolean(readValue);
            cache.put(key, parsedValue);
            return parsedValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public void putBoolean(String key, boolean value) {
        if (preferences.saveSetting(key, String.valueOf(value)))
            cache.put(key, value);
    }

    public String getString(String key, String defaultValue) {
        if (cache.containsKey(key)) {
            // A null cached by a successful putString(key, null) reads as the default.
            return cache.get(key) != null ? (String) cache.get(key) : defaultValue;
        }

        // A missing value is not cached, so each call asks the store again until something is
        // saved.
        String value = preferences.getSetting(key);
        if (value != null) {
            cache.put(key, value);
            defaultValue = value;
        }
        return defaultValue;
    }

    public void putString(String key, String value) {
        if (preferences.saveSetting(key, value))
            cache.put(key, value);
    }

    public <T> T getObject(String key, Class<T> ctor) {
        if (cache.containsKey(key)) {
            Object cachedObj = cache.get(key);
            // A cached object of another class gives null instead of a ClassCastException; for
            // example, a key cached as a String read with Integer.class returns null.
            return !ctor.isInstance(cachedObj) ? null : ctor.cast(cachedObj);
        }

        String jsonString = preferences.getSetting(key);
        if (jsonString == null)
            return null;
        T obj = JsonUtils.fromJson(jsonString, ctor);
        // A parse failure is logged and not cached, so each call parses the stored text again.
        if (obj == null) {
            AppLogger.log(Log.ERROR, "SettingsManager", "getObject jsonString2obj failed");
        } else {
            cache.put(key, obj);
        }
        return obj;
    }

    /**
     * A null object stores and caches null, after which getObject returns null; a non-null object
     * whose JSON comes out empty is not saved at all.
     */
    public void putObject(String key, Object obj) {
        String jsonString = null;
        if (obj != null) {
            jsonString = JsonUtils.toJson(obj);
            if (StringUtils.isNullOrEmpty(jsonString)) {
                AppLogger.log(Log.ERROR, "SettingsManager", "putObject obj2jsonString failed");
                return;
            }
        }

        if (preferences.saveSetting(key, jsonString))
            cache.put(key, obj);
    }

    @Deprecated
    public void removeSetting(String key) {
        if (preferences.hasSetting(key))
            cache.remove(key);
    }

    public void removeSecureSetting(String key, boolean encrypt) {
        try {
            String settingKey = encrypt ? encrypt(key) : key;
            if (preferences.hasSetting(settingKey)) {
                cache.remove(settingKey);
            }
        } catch (EncryptionException e) {
            AppLogger.log(Log.ERROR, "SettingsManager", "removeSecureSetting failed:" + e.getMessage());
        }
    }

    /**
     * The result is used as the stored key, so getSecureString finds a value only if encrypting
     * the same key text under secretKey gives the same output again.
     */
    private String encrypt(String id) throws EncryptionException {
        return AesHelper.encryptString(secretKey, id);
    }

    private String decrypt(String id) throws EncryptionException {
        return AesHelper.decryptString(secretKey, id);
    }

    public void putSecureString(String key, String value) {
        try {
            String encodedKey = encrypt(key);
            // Null or empty values are stored as null instead of being encrypted, so
            // getSecureString later returns the default for them.
            String encodedValue = StringUtils.isNullOrEmpty(value) ? null : encrypt(value);
            putString(encodedKey, encodedValue);
        } catch (EncryptionException e) {
            AppLogger.log(Log.ERROR, "SettingsManager", "putSecureString failed: " + e.getMessage());
        }
    }

    public String getSecureString(String key, String defaultValue) {
        try {
            String encodedKey = encrypt(key);

            String encodedValue = getString(encodedKey, defaultValue);
            if (StringUtils.isNullOrEmpty(encodedValue))
                return defaultValue;

            // Matching the default keeps a plain default away from decrypt: a missing key with
            // default "none" gives "none" rather than a decryption error.
            if (encodedValue.equals(defaultValue))
                return encodedValue;

            // If decryption throws, the catch below returns the default.
            String decodedValue = decrypt(encodedValue);
            if (StringUtils.isNullOrEmpty(decodedValue)) {
                AppLogger.log(Log.ERROR, "SettingsManager", "empty decoded value: ");
                return defaultValue;
            } else {
                return decodedValue;
            }
        } catch (EncryptionException e) {
            AppLogger.log(Log.ERROR, "SettingsManager", "getSecureString failed:" + e.getMessage());
            return defaultValue;
        }
    }

    /**
     * The JSON is encrypted as a string, so a null object is stored as null, the same way as an
     * empty string.
     */
    public void putSecureObject(String key, Object obj) {
        String jsonString = null;
        if (obj != null) {
            jsonString = JsonUtils.toJson(obj);
            if (StringUtils.isNullOrEmpty(jsonString)) {
                AppLogger.log(Log.ERROR, "SettingsManager", "putSecureObject obj2jsonString failed");
                return;
            }
        }

        putSecureString(key, jsonString);
    }

    /**
     * Unlike getObject, the parsed object is not cached, only the encrypted string, so each call
     * decrypts and parses again.
     */
    public <T> T getSecureObject(String key, Class<T> ctor) {
        String jsonString = getSecureString(key, null);
        if (jsonString == null)
            return null;
        T obj = JsonUtils.fromJson(jsonString, ctor);
        if (obj == null) {
            AppLogger.log(Log.ERROR, "SettingsManager", "getSecureObject jsonString2obj failed");
        }
        return obj;
    }
}
