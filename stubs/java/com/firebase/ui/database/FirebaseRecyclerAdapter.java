// Stand-in for FirebaseUI's FirebaseRecyclerAdapter (firebase-ui-database, unusable here without
// firebase-database): shows the children of its query, in the query's order, while it listens. Each
// change of the result is reported through onChildChanged, item by item, then onDataChanged.
package com.firebase.ui.database;

import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.common.ChangeEventType;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final FirebaseRecyclerOptions<T> options;
    private final List<DataSnapshot> snapshots = new ArrayList<>();
    /** The parsed items, kept per child until its value changes. */
    private final List<T> items = new ArrayList<>();
    private boolean listening;
    private final ValueEventListener listener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            List<DataSnapshot> children = new ArrayList<>();
            for (DataSnapshot child : snapshot.getChildren()) children.add(child);
            applyChildren(children);
        }

        @Override
        public void onCancelled(DatabaseError error) {
            onError(error);
        }
    };

    public FirebaseRecyclerAdapter(FirebaseRecyclerOptions<T> options) {
        this.options = options;
    }

    public void startListening() {
        if (!listening) options.query.addValueEventListener(listener);
        listening = true;
    }

    public void stopListening() {
        options.query.removeEventListener(listener);
        listening = false;
        snapshots.clear();
        items.clear();
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public DatabaseReference getRef(int position) {
        return snapshots.get(position).getRef();
    }

    @Override
    public int getItemCount() {
        return snapshots.size();
    }

    public void onChildChanged(ChangeEventType type, DataSnapshot snapshot, int newIndex, int oldIndex) {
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

    public void onError(DatabaseError error) {
        Log.w("FirebaseRecyclerAdapter", error.getMessage());
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindViewHolder(holder, position, getItem(position));
    }

    protected abstract void onBindViewHolder(VH holder, int position, T model);

    /** Turns the shown children into the new ones: removals, then additions, moves and changes in order. */
    private void applyChildren(List<DataSnapshot> next) {
        for (int i = snapshots.size() - 1; i >= 0; i--) {
            if (indexOf(next, snapshots.get(i).getKey()) < 0) {
                items.remove(i);
                onChildChanged(ChangeEventType.REMOVED, snapshots.remove(i), i, -1);
            }
        }
        for (int i = 0; i < next.size(); i++) {
            DataSnapshot snapshot = next.get(i);
            int old = indexOf(snapshots, snapshot.getKey());
            if (old < 0) {
                snapshots.add(i, snapshot);
                items.add(i, snapshot.getValue(options.modelClass));
                onChildChanged(ChangeEventType.ADDED, snapshot, i, -1);
                continue;
            }
            boolean changed = !Objects.equals(snapshots.remove(old).getValue(), snapshot.getValue());
            T item = items.remove(old);
            snapshots.add(i, snapshot);
            items.add(i, changed ? snapshot.getValue(options.modelClass) : item);
            if (old != i) onChildChanged(ChangeEventType.MOVED, snapshot, i, old);
            if (changed) onChildChanged(ChangeEventType.CHANGED, snapshot, i, -1);
        }
        onDataChanged();
    }

    private static int indexOf(List<DataSnapshot> snapshots, String key) {
        for (int i = 0; i < snapshots.size(); i++) {
            if (snapshots.get(i).getKey().equals(key)) return i;
        }
        return -1;
    }
}
