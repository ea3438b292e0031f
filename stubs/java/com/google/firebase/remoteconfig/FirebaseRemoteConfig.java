// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (firebase-config, not served here with
// this API): a fetch reads the project's values from the data file stubs/server-data/remote-config.json
// (system property firebase.remoteconfig.file); activated, they take the place of the defaults.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps three string maps: setDefaults fills defaults, fetch refills fetched from the JSON file,
 * activateFetched moves fetched into active, and getString reads active before defaults.
 */
public class FirebaseRemoteConfig {

    public static final String DEFAULT_VALUE_FOR_STRING = "";

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> fetched = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /** Every fetch reads the file, so the settings change nothing. */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    public synchronized void setDefaults(Map<String, Object> defaults) {
        this.defaults.clear();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            this.defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    /**
     * cacheExpirationSeconds is ignored and each call rereads the file, while Firebase serves
     * cached values until they expire.
     */
    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        try {
            String json = new String(Files.readAllBytes(Paths.get(System.getProperty("firebase.remoteconfig.file",
                    "stubs/server-data/remote-config.json"))), StandardCharsets.UTF_8);
            fetched.clear();
            for (Map.Entry<String, JsonElement> entry : new JsonParser().parse(json).getAsJsonObject().entrySet()) {
                fetched.put(entry.getKey(), entry.getValue().getAsString());
            }
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /** False when nothing was fetched. */
    public synchronized boolean activateFetched() {
        if (fetched.isEmpty()) return false;
        active.clear();
        active.putAll(fetched);
        fetched.clear();
        return true;
    }

    public synchronized String getString(String key) {
        String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return value != null ? value : DEFAULT_VALUE_FOR_STRING;
    }
}
