// Stand-in for FirebaseUI's FirebaseRecyclerAdapter (firebase-ui-database, unusable here without
// firebase-database): shows the children of its query while it listens, through BaseSnapshotAdapter.
package com.firebase.ui.database;

import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.common.BaseSnapshotAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Each value event rebuilds the whole list of children through showSnapshots, whereas FirebaseUI
 * tracks children added, changed, removed and moved one by one.
 */
public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends BaseSnapshotAdapter<DataSnapshot, T, VH> {

    private final Query query;
    private boolean listening;
    private final ValueEventListener listener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            List<DataSnapshot> children = new ArrayList<>();
            for (DataSnapshot child : snapshot.getChildren()) children.add(child);
            showSnapshots(children);
        }

        @Override
        public void onCancelled(DatabaseError error) {
            onError(error);
        }
    };

    public FirebaseRecyclerAdapter(FirebaseRecyclerOptions<T> options) {
        super(DataSnapshot::getKey, DataSnapshot::getValue, snapshot -> snapshot.getValue(options.modelClass));
        query = options.query;
    }

    public void startListening() {
        if (!listening) query.addValueEventListener(listener);
        listening = true;
    }

    public void stopListening() {
        query.removeEventListener(listener);
        listening = false;
        clearSnapshots();
    }

    public DatabaseReference getRef(int position) {
        return getSnapshot(position).getRef();
    }

    public void onError(DatabaseError error) {
        Log.w("FirebaseRecyclerAdapter", error.getMessage());
    }
}
