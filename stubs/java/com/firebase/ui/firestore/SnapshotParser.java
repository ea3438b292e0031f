// Stand-in for FirebaseUI's firestore SnapshotParser (firebase-ui-firestore, unusable here without
// firebase-firestore).
package com.firebase.ui.firestore;

import com.google.firebase.firestore.DocumentSnapshot;

public interface SnapshotParser<T> {

    T parseSnapshot(DocumentSnapshot snapshot);
}
