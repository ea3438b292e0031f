package com.dordavia.sling.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Gson conversions shared by the app, and the small JSON bodies of its requests.
 */
public class JsonUtils {
    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * Null for a null or empty string; malformed JSON throws JsonSyntaxException.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public static JsonObject toJsonObject(String key, String value) {
        return toJsonObject(new String[]{key}, new String[]{value});
    }

    /**
     * One string member per key, taking the value at the same index.
     */
    public static JsonObject toJsonObject(String[] keys, String[] values) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keys.length; i++) {
            object.addProperty(keys[i], values[i]);
        }
        return object;
    }

    /**
     * The value of a top-level member as a string, or defaultValue when the text is not a JSON
     * object or the member is missing or null.
     */
    public static String getStringField(String json, String key, String defaultValue) {
        try {
            JsonElement element = new JsonParser().parse(json);
            if (element.isJsonObject()) {
                JsonElement value = element.getAsJsonObject().get(key);
                if (value != null && !value.isJsonNull()) {
                    return value.getAsString();
                }
            }
        } catch (RuntimeException e) {
            // Not JSON, or the member is an object or array: the default stands.
        }
        return defaultValue;
    }
}
