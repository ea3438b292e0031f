// What the stand-ins of the Realtime Database's and Cloud Firestore's CustomClassMapper share (no Firebase
// class of its own): model objects become the plain values a store holds (null, Boolean, Long, Double,
// String, List or HashMap) and back, with Gson over their fields, less those marked with the store's @Exclude.
package com.google.firebase;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class PlainValues {

    private final Gson gson;
    private final Function<Number, Object> number;
    private final boolean emptyMapIsNull;

    /** number gives the Long or Double that the store keeps for a number; emptyMapIsNull, whether it keeps empty maps. */
    public PlainValues(Class<? extends Annotation> exclude, Function<Number, Object> number, boolean emptyMapIsNull) {
        this.gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                return f.getAnnotation(exclude) != null;
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        }).create();
        this.number = number;
        this.emptyMapIsNull = emptyMapIsNull;
    }

    public Object toPlain(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) return o;
        if (o instanceof Number) return number.apply((Number) o);
        return plain(gson.toJsonTree(o));
    }

    public <T> T toCustomClass(Object value, Class<T> type) {
        return gson.fromJson(gson.toJsonTree(value), type);
    }

    private Object plain(JsonElement e) {
        if (e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            return p.isBoolean() ? p.getAsBoolean() : p.isString() ? p.getAsString() : number.apply(p.getAsNumber());
        }
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : e.getAsJsonArray()) list.add(plain(item));
            return list;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, JsonElement> child : e.getAsJsonObject().entrySet()) {
            Object value = plain(child.getValue());
            if (value != null) map.put(child.getKey(), value);
        }
        return emptyMapIsNull && map.isEmpty() ? null : map;
    }

    /** A copy of the maps and lists in a plain value, so that the store's own can't be changed through it. */
    @SuppressWarnings("unchecked")
    public static <T> T copy(T o) {
        if (o instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> child : ((Map<?, ?>) o).entrySet()) map.put((String) child.getKey(), copy(child.getValue()));
            return (T) map;
        }
        if (o instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) o) list.add(copy(item));
            return (T) list;
        }
        return o;
    }
}
