// Stand-in for Firebase Realtime Database's CustomClassMapper (firebase-database, not served here):
// turns model objects into the plain values the tree holds and back, through PlainValues.
package com.google.firebase.database;

import com.google.firebase.PlainValues;

final class CustomClassMapper {

    private static final PlainValues values = new PlainValues(Exclude.class, CustomClassMapper::plainNumber, true);

    private CustomClassMapper() {
    }

    /** Null, Boolean, Long, Double, String, List or HashMap; an empty map is null, as in the tree. */
    static Object convertToPlainJavaTypes(Object o) {
        return values.toPlain(o);
    }

    static <T> T convertToCustomClass(Object value, Class<T> type) {
        return value == null ? null : values.toCustomClass(value, type);
    }

    /** Whole numbers are stored as Long, others as Double. */
    private static Object plainNumber(Number n) {
        if (n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte) return n.longValue();
        double d = n.doubleValue();
        return d == Math.rint(d) && Math.abs(d) < 9.2e18 ? (Object) (long) d : (Object) d;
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
