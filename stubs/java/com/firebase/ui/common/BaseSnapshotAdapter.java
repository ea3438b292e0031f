// The part that the stand-ins of FirebaseUI's FirebaseRecyclerAdapter and FirestoreRecyclerAdapter share (no
// FirebaseUI class of its own): shows the snapshots of a query's result, in the query's order. Each change of
// the result is reported through onChildChanged, item by item, then onDataChanged.
package com.firebase.ui.common;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public abstract class BaseSnapshotAdapter<S, T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final Function<S, String> key;
    private final Function<S, Object> data;
    private final Function<S, T> parser;
    private final List<S> snapshots = new ArrayList<>();
    /** The parsed items, kept per snapshot until its data changes. */
    private final List<T> items = new ArrayList<>();

    protected BaseSnapshotAdapter(Function<S, String> key, Function<S, Object> data, Function<S, T> parser) {
        this.key = key;
        this.data = data;
        this.parser = parser;
    }

    public T getItem(int position) {
        return items.get(position);
    }

    protected S getSnapshot(int position) {
        return snapshots.get(position);
    }

    @Override
    public int getItemCount() {
        return snapshots.size();
    }

    public void onChildChanged(ChangeEventType type, S snapshot, int newIndex, int oldIndex) {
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

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindViewHolder(holder, position, getItem(position));
    }

    protected abstract void onBindViewHolder(VH holder, int position, T model);

    /** Turns the shown snapshots into the new ones: removals, then additions, moves and changes in order. */
    protected void showSnapshots(List<S> next) {
        for (int i = snapshots.size() - 1; i >= 0; i--) {
            if (indexOf(next, key.apply(snapshots.get(i))) < 0) {
                items.remove(i);
                onChildChanged(ChangeEventType.REMOVED, snapshots.remove(i), i, -1);
            }
        }
        for (int i = 0; i < next.size(); i++) {
            S snapshot = next.get(i);
            int old = indexOf(snapshots, key.apply(snapshot));
            if (old < 0) {
                snapshots.add(i, snapshot);
                items.add(i, parser.apply(snapshot));
                onChildChanged(ChangeEventType.ADDED, snapshot, i, -1);
                continue;
            }
            boolean changed = !Objects.equals(data.apply(snapshots.remove(old)), data.apply(snapshot));
            T item = items.remove(old);
            snapshots.add(i, snapshot);
            items.add(i, changed ? parser.apply(snapshot) : item);
            if (old != i) onChildChanged(ChangeEventType.MOVED, snapshot, i, old);
            if (changed) onChildChanged(ChangeEventType.CHANGED, snapshot, i, -1);
        }
        onDataChanged();
    }

    /** Shows nothing, as when the adapter stops listening. */
    protected void clearSnapshots() {
        snapshots.clear();
        items.clear();
        notifyDataSetChanged();
    }

    private int indexOf(List<S> list, String k) {
        for (int i = 0; i < list.size(); i++) {
            if (key.apply(list.get(i)).equals(k)) return i;
        }
        return -1;
    }
}
