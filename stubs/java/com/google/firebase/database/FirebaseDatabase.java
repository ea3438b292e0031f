// Stand-in for Firebase Realtime Database's FirebaseDatabase (firebase-database, not served here): one
// in-memory JSON tree per database (per URL or FirebaseApp), kept for the life of the process. Writes
// apply at once; value listeners are called on the main looper with the current value when attached
// and again each time the value at their location changes.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.PlainValues;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {

    private static final Map<String, FirebaseDatabase> instances = new HashMap<>();

    private final Map<String, Object> root = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return instance("[DEFAULT]");
    }

    public static FirebaseDatabase getInstance(String url) {
        return instance(url);
    }

    public static FirebaseDatabase getInstance(FirebaseApp app) {
        return instance(app.getName());
    }

    private static synchronized FirebaseDatabase instance(String key) {
        FirebaseDatabase database = instances.get(key);
        if (database == null) {
            database = new FirebaseDatabase();
            database.seed(key);
            instances.put(key, database);
        }
        return database;
    }

    /** A database whose URL's host starts with NAME begins with the tree of NAME.json, where one stands in the
     *  folder that the system property firebase.database.seed names (default stubs/server-data). */
    @SuppressWarnings("unchecked")
    private void seed(String key) {
        File file = new File(System.getProperty("firebase.database.seed", "stubs/server-data"),
                key.replaceFirst("^\\w+://", "").split("[./:]")[0] + ".json");
        if (!file.isFile()) return;
        try {
            // the replacement server's address in the data file follows the port it was given
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                    .replace("127.0.0.1:8089", "127.0.0.1:" + System.getProperty("sling.server.port", "8089"));
            root.putAll((Map<String, Object>) CustomClassMapper.convertToPlainJavaTypes(new JsonParser().parse(json)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** Nothing here outlives the process, so there is nothing to switch on. */
    public void setPersistenceEnabled(boolean isEnabled) {
    }

    synchronized void write(String path, Object value) {
        put(path, value);
        notifyListeners();
    }

    synchronized void update(String path, Map<String, Object> children) {
        for (Map.Entry<String, Object> child : children.entrySet()) {
            put(path + "/" + child.getKey(), child.getValue());
        }
        notifyListeners();
    }

    synchronized void addListener(Query query, ValueEventListener listener, boolean once) {
        registrations.add(new Registration(query, listener, once));
        notifyListeners();
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && r.query.path.equals(path));
    }

    private synchronized boolean isRegistered(Registration registration) {
        return registrations.contains(registration);
    }

    private Object read(String path) {
        Object node = root;
        for (String key : keys(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node == root && root.isEmpty() ? null : node;
    }

    /** Sets (or, for null, removes) the value at path; maps left empty by a removal go too. */
    @SuppressWarnings("unchecked")
    private void put(String path, Object value) {
        List<String> keys = keys(path);
        if (keys.isEmpty()) {
            root.clear();
            if (value instanceof Map) root.putAll((Map<String, Object>) value);
            return;
        }
        Map<String, Object> node = root;
        for (String key : keys.subList(0, keys.size() - 1)) {
            Object next = node.get(key);
            if (!(next instanceof Map)) {
                next = new HashMap<String, Object>();
                node.put(key, next);
            }
            node = (Map<String, Object>) next;
        }
        if (value == null) node.remove(keys.get(keys.size() - 1));
        else node.put(keys.get(keys.size() - 1), value);
        prune(root);
    }

    private static void prune(Map<?, ?> map) {
        for (Iterator<?> it = map.values().iterator(); it.hasNext(); ) {
            Object child = it.next();
            if (child instanceof Map) {
                prune((Map<?, ?>) child);
                if (((Map<?, ?>) child).isEmpty()) it.remove();
            }
        }
    }

    static List<String> keys(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) keys.add(key);
        }
        return keys;
    }

    /** Calls each listener whose value is new to it, on the main looper; single-event ones once. */
    private void notifyListeners() {
        for (Registration r : new ArrayList<>(registrations)) {
            Object value = read(r.query.path);
            if (r.delivered && Objects.equals(value, r.last)) continue;
            r.delivered = true;
            r.last = PlainValues.copy(value);
            DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(this, r.query.path),
                    PlainValues.copy(value), r.query.orderBy);
            if (r.once) registrations.remove(r);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (r.once || isRegistered(r)) r.listener.onDataChange(snapshot);
            });
        }
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean once;
        boolean delivered;
        Object last;

        Registration(Query query, ValueEventListener listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }
}
