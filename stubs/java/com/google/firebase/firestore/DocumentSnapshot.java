// Stand-in for Cloud Firestore's DocumentSnapshot (firebase-firestore, not served here): a copy of a
// document of the in-memory FirebaseFirestore when a listener was called.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    final String path;
    private final Map<String, Object> data;

    DocumentSnapshot(String path, Map<String, Object> data) {
        this.path = path;
        this.data = data;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public boolean exists() {
        return data != null;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : CustomClassMapper.convertToCustomClass(data, valueType);
    }

    boolean contains(String field) {
        return get(field) != null;
    }

    /** The value of a field; a dotted field names a field of a nested map. */
    Object get(String field) {
        Object value = data;
        for (String name : field.split("\\.")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(name) : null;
        }
        return value;
    }
}
