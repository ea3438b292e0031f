// Stand-in for Cloud Firestore's CustomClassMapper (firebase-firestore, not served here): turns model
// objects into the plain field values documents hold and back, through PlainValues.
package com.google.firebase.firestore;

import com.google.firebase.PlainValues;

import java.util.List;
import java.util.Map;
import java.util.Objects;

final class CustomClassMapper {

    private static final PlainValues values = new PlainValues(Exclude.class, CustomClassMapper::plainNumber, false);

    private CustomClassMapper() {
    }

    /** Null, Boolean, Long, Double, String, List or HashMap. */
    static Object convertToPlainJavaTypes(Object o) {
        return values.toPlain(o);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> convertToMap(Object o) {
        Object plain = convertToPlainJavaTypes(o);
        if (!(plain instanceof Map)) throw new IllegalArgumentException("Not a document: " + o);
        return (Map<String, Object>) plain;
    }

    static <T> T convertToCustomClass(Object value, Class<T> type) {
        return values.toCustomClass(value, type);
    }

    /** Integers are stored as Long, floating point numbers as Double. */
    private static Object plainNumber(Number n) {
        if (n instanceof Double || n instanceof Float) return n.doubleValue();
        String text = n.toString();
        return text.contains(".") || text.contains("e") || text.contains("E") ? (Object) n.doubleValue() : (Object) n.longValue();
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
