// Stand-in for FirebaseUI's FirestoreRecyclerAdapter (firebase-ui-firestore, unusable here without
// firebase-firestore): shows the documents of its query while it listens, through BaseSnapshotAdapter.
package com.firebase.ui.firestore;

import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.common.BaseSnapshotAdapter;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

/**
 * Each query snapshot replaces the whole list of documents through showSnapshots, whereas
 * FirebaseUI applies the snapshot's document changes one by one.
 */
public abstract class FirestoreRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends BaseSnapshotAdapter<DocumentSnapshot, T, VH> {

    private final Query query;
    private ListenerRegistration registration;
    private final EventListener<QuerySnapshot> listener = new EventListener<QuerySnapshot>() {
        @Override
        public void onEvent(QuerySnapshot value, FirebaseFirestoreException error) {
            if (error != null) onError(error);
            else showSnapshots(value.getDocuments());
        }
    };

    public FirestoreRecyclerAdapter(FirestoreRecyclerOptions<T> options) {
        super(DocumentSnapshot::getId, DocumentSnapshot::getData, options.parser::parseSnapshot);
        query = options.query;
    }

    public void startListening() {
        if (registration == null) registration = query.addSnapshotListener(listener);
    }

    public void stopListening() {
        if (registration != null) registration.remove();
        registration = null;
        clearSnapshots();
    }

    public void onError(FirebaseFirestoreException e) {
        Log.w("FirestoreRecyclerAdapter", "onError", e);
    }
}
