// Stand-in for Cloud Firestore's CustomClassMapper (firebase-firestore, not served here): turns model
// objects into the plain field values documents hold and back, with Gson over their fields.
package com.google.firebase.firestore;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class CustomClassMapper {

    private static final Gson gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getAnnotation(Exclude.class) != null;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    private CustomClassMapper() {
    }

    /** Null, Boolean, Long, Double, String, List or HashMap. */
    static Object convertToPlainJavaTypes(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) return o;
        if (o instanceof Number) return plainNumber((Number) o);
        return plain(gson.toJsonTree(o));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> convertToMap(Object o) {
        Object plain = convertToPlainJavaTypes(o);
        if (!(plain instanceof Map)) throw new IllegalArgumentException("Not a document: " + o);
        return (Map<String, Object>) plain;
    }

    static <T> T convertToCustomClass(Object value, Class<T> type) {
        return gson.fromJson(gson.toJsonTree(value), type);
    }

    private static Object plain(JsonElement e) {
        if (e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            return p.isBoolean() ? p.getAsBoolean() : p.isString() ? p.getAsString() : plainNumber(p.getAsNumber());
        }
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : e.getAsJsonArray()) list.add(plain(item));
            return list;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, JsonElement> field : e.getAsJsonObject().entrySet()) {
            Object value = plain(field.getValue());
            if (value != null) map.put(field.getKey(), value);
        }
        return map;
    }

    /** Integers are stored as Long, floating point numbers as Double. */
    private static Object plainNumber(Number n) {
        if (n instanceof Double || n instanceof Float) return n.doubleValue();
        String text = n.toString();
        return text.contains(".") || text.contains("e") || text.contains("E") ? (Object) n.doubleValue() : (Object) n.longValue();
    }

    @SuppressWarnings("unchecked")
    static <T> T copy(T o) {
        if (o instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> field : ((Map<?, ?>) o).entrySet()) map.put((String) field.getKey(), copy(field.getValue()));
            return (T) map;
        }
        if (o instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) o) list.add(copy(item));
            return (T) list;
        }
        return o;
    }

    /** Numbers are equal by value (1 equals 1.0), other values by equals. */
    static boolean valueEquals(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return Objects.equals(a, b);
    }

    /** Firestore's order of values: null, booleans, numbers, strings, arrays, then maps. */
    static int compare(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) return rank;
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object o) {
        return o == null ? 0 : o instanceof Boolean ? 1 : o instanceof Number ? 2 : o instanceof String ? 3
                : o instanceof List ? 4 : 5;
    }
}
