// Stand-in for Cloud Firestore's FirebaseFirestore (firebase-firestore, not served here): one in-memory
// set of documents per FirebaseApp, kept for the life of the process. Writes apply at once; snapshot
// listeners are called on the main looper with the current state when added and again each time the
// document or the query's result changes.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.PlainValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseFirestore {

    private static final Map<String, FirebaseFirestore> instances = new HashMap<>();

    /** Field values of each document, by its path ("collection/id/collection/id"). */
    private final Map<String, Map<String, Object>> documents = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance(FirebaseApp app) {
        FirebaseFirestore firestore = instances.get(app.getName());
        if (firestore == null) {
            firestore = new FirebaseFirestore();
            instances.put(app.getName(), firestore);
        }
        return firestore;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** Copies of the documents directly in the collection. */
    synchronized List<DocumentSnapshot> documents(String collectionPath) {
        List<DocumentSnapshot> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> document : documents.entrySet()) {
            String path = document.getKey();
            if (path.startsWith(collectionPath + "/") && path.indexOf('/', collectionPath.length() + 1) < 0) {
                result.add(new DocumentSnapshot(path, PlainValues.copy(document.getValue())));
            }
        }
        return result;
    }

    /** Replaces the document, or with merge sets just the fields given, nested maps field by field. */
    synchronized void set(String path, Map<String, Object> data, boolean merge) {
        Map<String, Object> document = documents.get(path);
        if (merge && document != null) merge(document, data);
        else documents.put(path, data);
        notifyListeners();
    }

    synchronized void delete(String path) {
        documents.remove(path);
        notifyListeners();
    }

    /** False when there is no such document. A dotted field names a field of a nested map. */
    @SuppressWarnings("unchecked")
    synchronized boolean update(String path, String field, Object value) {
        Map<String, Object> map = documents.get(path);
        if (map == null) return false;
        String[] names = field.split("\\.");
        for (int i = 0; i < names.length - 1; i++) {
            if (!(map.get(names[i]) instanceof Map)) map.put(names[i], new HashMap<String, Object>());
            map = (Map<String, Object>) map.get(names[i]);
        }
        if (value == null) map.remove(names[names.length - 1]);
        else map.put(names[names.length - 1], value);
        notifyListeners();
        return true;
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> into, Map<String, Object> from) {
        for (Map.Entry<String, Object> field : from.entrySet()) {
            Object current = into.get(field.getKey());
            if (current instanceof Map && field.getValue() instanceof Map) {
                merge((Map<String, Object>) current, (Map<String, Object>) field.getValue());
            } else {
                into.put(field.getKey(), field.getValue());
            }
        }
    }

    /** A listener on the document at documentPath, or else on the query. */
    @SuppressWarnings("unchecked")
    synchronized ListenerRegistration addListener(String documentPath, Query query, EventListener<?> listener) {
        Registration registration = new Registration(documentPath, query, (EventListener<Object>) listener);
        registrations.add(registration);
        notifyListeners();
        return () -> {
            synchronized (FirebaseFirestore.this) {
                registrations.remove(registration);
            }
        };
    }

    private synchronized boolean isRegistered(Registration registration) {
        return registrations.contains(registration);
    }

    private void notifyListeners() {
        for (Registration r : new ArrayList<>(registrations)) {
            Object state;
            Object snapshot;
            if (r.query == null) {
                Map<String, Object> data = PlainValues.copy(documents.get(r.documentPath));
                state = data;
                snapshot = new DocumentSnapshot(r.documentPath, data);
            } else {
                List<DocumentSnapshot> result = r.query.run();
                List<Object> paths = new ArrayList<>();
                for (DocumentSnapshot document : result) {
                    paths.add(document.path);
                    paths.add(document.getData());
                }
                state = paths;
                snapshot = new QuerySnapshot(result);
            }
            if (r.delivered && Objects.equals(state, r.last)) continue;
            r.delivered = true;
            r.last = state;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (isRegistered(r)) r.listener.onEvent(snapshot, null);
            });
        }
    }

    private static final class Registration {
        final String documentPath;
        final Query query;
        final EventListener<Object> listener;
        boolean delivered;
        Object last;

        Registration(String documentPath, Query query, EventListener<Object> listener) {
            this.documentPath = documentPath;
            this.query = query;
            this.listener = listener;
        }
    }
}
