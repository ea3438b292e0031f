// Stand-in for Firebase Realtime Database's DatabaseReference (firebase-database, not served here):
// reads and writes a path of the in-memory tree of FirebaseDatabase. Writes complete at once.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom random = new SecureRandom();
    private static long lastPushTime;
    private static long pushCounter;

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path + "/" + pathString);
    }

    /** A child with a new key: 8 characters of the time, then 12 that keep keys of one millisecond in order. */
    public DatabaseReference push() {
        char[] key = new char[20];
        synchronized (DatabaseReference.class) {
            long now = System.currentTimeMillis();
            pushCounter = now == lastPushTime ? pushCounter + 1 : random.nextLong() >>> 8;
            lastPushTime = now;
            long count = pushCounter;
            for (int i = 7; i >= 0; i--, now >>>= 6) key[i] = PUSH_CHARS.charAt((int) (now & 63));
            for (int i = 19; i >= 8; i--, count >>>= 6) key[i] = PUSH_CHARS.charAt((int) (count & 63));
        }
        return child(new String(key));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        database.write(path, CustomClassMapper.convertToPlainJavaTypes(value));
        return Tasks.forResult(null);
    }

    /** Sets each child path given; a null value removes that child. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> children = new HashMap<>();
        for (Map.Entry<String, Object> child : update.entrySet()) {
            children.put(child.getKey(), CustomClassMapper.convertToPlainJavaTypes(child.getValue()));
        }
        database.update(path, children);
        return Tasks.forResult(null);
    }
}
