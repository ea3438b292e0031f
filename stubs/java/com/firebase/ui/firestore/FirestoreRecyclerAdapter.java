// Stand-in for FirebaseUI's FirestoreRecyclerAdapter (firebase-ui-firestore, unusable here without
// firebase-firestore): shows the documents of its query, in the query's order, while it listens. Each
// change of the result is reported through onChildChanged, item by item, then onDataChanged.
package com.firebase.ui.firestore;

import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.common.ChangeEventType;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class FirestoreRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final FirestoreRecyclerOptions<T> options;
    private final List<DocumentSnapshot> snapshots = new ArrayList<>();
    /** The parsed items, kept per document until its data changes. */
    private final List<T> items = new ArrayList<>();
    private ListenerRegistration registration;
    private final EventListener<QuerySnapshot> listener = new EventListener<QuerySnapshot>() {
        @Override
        public void onEvent(QuerySnapshot value, FirebaseFirestoreException error) {
            if (error != null) onError(error);
            else applyDocuments(value.getDocuments());
        }
    };

    public FirestoreRecyclerAdapter(FirestoreRecyclerOptions<T> options) {
        this.options = options;
    }

    public void startListening() {
        if (registration == null) registration = options.query.addSnapshotListener(listener);
    }

    public void stopListening() {
        if (registration != null) registration.remove();
        registration = null;
        snapshots.clear();
        items.clear();
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return snapshots.size();
    }

    public void onChildChanged(ChangeEventType type, DocumentSnapshot snapshot, int newIndex, int oldIndex) {
        switch (type) {
            case ADDED:
                notifyItemInserted(newIndex);
                break;
            case CHANGED:
                notifyItemChanged(newIndex);
                break;
            case REMOVED:
                notifyItemRemoved(newIndex);
                break;
            case MOVED:
                notifyItemMoved(oldIndex, newIndex);
                break;
        }
    }

    public void onDataChanged() {
    }

    public void onError(FirebaseFirestoreException e) {
        Log.w("FirestoreRecyclerAdapter", "onError", e);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindViewHolder(holder, position, getItem(position));
    }

    protected abstract void onBindViewHolder(VH holder, int position, T model);

    /** Turns the shown documents into the new ones: removals, then additions, moves and changes in order. */
    private void applyDocuments(List<DocumentSnapshot> next) {
        for (int i = snapshots.size() - 1; i >= 0; i--) {
            if (indexOf(next, snapshots.get(i).getId()) < 0) {
                items.remove(i);
                onChildChanged(ChangeEventType.REMOVED, snapshots.remove(i), i, -1);
            }
        }
        for (int i = 0; i < next.size(); i++) {
            DocumentSnapshot snapshot = next.get(i);
            int old = indexOf(snapshots, snapshot.getId());
            if (old < 0) {
                snapshots.add(i, snapshot);
                items.add(i, options.parser.parseSnapshot(snapshot));
                onChildChanged(ChangeEventType.ADDED, snapshot, i, -1);
                continue;
            }
            boolean changed = !Objects.equals(snapshots.remove(old).getData(), snapshot.getData());
            T item = items.remove(old);
            snapshots.add(i, snapshot);
            items.add(i, changed ? options.parser.parseSnapshot(snapshot) : item);
            if (old != i) onChildChanged(ChangeEventType.MOVED, snapshot, i, old);
            if (changed) onChildChanged(ChangeEventType.CHANGED, snapshot, i, -1);
        }
        onDataChanged();
    }

    private static int indexOf(List<DocumentSnapshot> snapshots, String id) {
        for (int i = 0; i < snapshots.size(); i++) {
            if (snapshots.get(i).getId().equals(id)) return i;
        }
        return -1;
    }
}
