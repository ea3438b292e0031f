// Stand-in for Firebase Realtime Database's Query (firebase-database, not served here): a location in
// the in-memory tree of FirebaseDatabase, with the child its children are ordered by.
package com.google.firebase.database;

public class Query {

    final FirebaseDatabase database;
    final String path;
    /** Child key the children are ordered by; null orders them by key. */
    final String orderBy;

    Query(FirebaseDatabase database, String path, String orderBy) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
    }

    public Query orderByChild(String path) {
        return new Query(database, this.path, path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    /** The whole tree is in memory, so every location is always synced. */
    public void keepSynced(boolean keepSynced) {
    }
}
