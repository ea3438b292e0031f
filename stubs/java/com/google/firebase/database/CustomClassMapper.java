// Stand-in for Firebase Realtime Database's CustomClassMapper (firebase-database, not served here):
// turns model objects into the plain values the tree holds and back, with Gson over their fields.
package com.google.firebase.database;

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

    /** Null, Boolean, Long, Double, String, List or HashMap; an empty map is null, as in the tree. */
    static Object convertToPlainJavaTypes(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) return o;
        if (o instanceof Number) return plainNumber((Number) o);
        return plain(gson.toJsonTree(o));
    }

    static <T> T convertToCustomClass(Object value, Class<T> type) {
        return value == null ? null : gson.fromJson(gson.toJsonTree(value), type);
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
        for (Map.Entry<String, JsonElement> child : e.getAsJsonObject().entrySet()) {
            Object value = plain(child.getValue());
            if (value != null) map.put(child.getKey(), value);
        }
        return map.isEmpty() ? null : map;
    }

    /** Whole numbers are stored as Long, others as Double. */
    private static Object plainNumber(Number n) {
        if (n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte) return n.longValue();
        double d = n.doubleValue();
        return d == Math.rint(d) && Math.abs(d) < 9.2e18 ? (Object) (long) d : (Object) d;
    }

    static Object copy(Object o) {
        if (o instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> child : ((Map<?, ?>) o).entrySet()) map.put((String) child.getKey(), copy(child.getValue()));
            return map;
        }
        if (o instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) o) list.add(copy(item));
            return list;
        }
        return o;
    }

    /** Firebase's order of values: absent, false, true, numbers, strings, then objects. */
    static int compare(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) return rank;
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object o) {
        return o == null ? 0 : o instanceof Boolean ? 1 : o instanceof Number ? 2 : o instanceof String ? 3 : 4;
    }
}
