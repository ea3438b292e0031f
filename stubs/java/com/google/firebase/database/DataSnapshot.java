// Stand-in for Firebase Realtime Database's DataSnapshot (firebase-database, not served here): a copy
// of the value at a location of the in-memory tree when a listener was called.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;
    private final String orderBy;

    DataSnapshot(DatabaseReference ref, Object value, String orderBy) {
        this.ref = ref;
        this.value = value;
        this.orderBy = orderBy;
    }

    public boolean exists() {
        return value != null;
    }

    /** Null, Boolean, Long, Double, String, List or HashMap of these. */
    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> valueType) {
        return CustomClassMapper.convertToCustomClass(value, valueType);
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** In the query's order: by the orderBy child's value (absent first), then by key. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) child.getKey()), child.getValue(), null));
            }
        }
        Comparator<DataSnapshot> order = Comparator.comparing(DataSnapshot::getKey);
        if (orderBy != null) {
            Comparator<DataSnapshot> byChild = (a, b) -> CustomClassMapper.compare(a.childValue(orderBy), b.childValue(orderBy));
            order = byChild.thenComparing(order);
        }
        children.sort(order);
        return children;
    }

    private Object childValue(String key) {
        return value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
    }
}
