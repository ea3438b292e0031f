/*
 * Shows the saved notes of a collection screen in a list and lets the user view, add, edit and
 * delete them, or pick one to send back when the screen was opened from chat. Note data comes from
 * CollectionController and is wrapped in maps under "KEY_DATA" in a list that the adapter also
 * holds, so every change goes through that list and is followed by an adapter notify and an
 * empty-state update. A long press enters a multi-select mode that uses the activity's option menu
 * for edit and delete. While the fragment is started it listens on event channel 8 and reloads
 * after a sync event.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CollectionController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.NotesCollectionItem;
import com.dordavia.sling.ui.utils.views.Button;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeFormatter;
import com.framework.core.events.EventListener;
import com.framework.core.events.EventManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host activity must be a ScrCollection, and that activity shows the option menu used in
 * selection mode. The fragment registers as the activity's back-press interceptor whenever its tab
 * becomes visible.
 */
public class CollectionNotesFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, EventListener, BaseActivity.BackPressInterceptor {
    public final String logTag = "FrgCollectionNotes";
    private View rootView;
    private ListView notesListView;
    /**
     * The same list instance is passed to the adapter, so it is cleared and refilled in place and
     * never reassigned; the adapter reads each row's NotesCollectionItem from the "KEY_DATA"
     * entry.
     */
    private ArrayList<HashMap<String, Object>> notes = new ArrayList<>();
    private CollectionNotesAdapter adapter;
    private ScrCollection collectionScreen;
    private LinearLayout menuOptionLayout;
    private ImageView addNoteImage;
    /**
     * While true the list is in multiple-choice mode, the option menu is shown and the add button
     * is hidden; setSelectionMode keeps these in step.
     */
    private boolean selectionMode = false;
    private int checkedCount = 0;
    /**
     * The list's checked-position array is kept as returned by the list, so positions that were
     * checked and then unchecked remain as keys with value false; each reader tests the value, not
     * just the key.
     */
    private SparseBooleanArray checkedPositions;
    private EditText noteTextInput;
    private Button editButton;
    private Button deleteButton;
    private View shadowView;
    private View separatorView;
    /**
     * A new dialog is created on each showNoteDialog call; noteTextInput points into the current
     * one and is read when Save is tapped.
     */
    private AddNoteDialog noteDialog;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set before a load starts and cleared on the UI thread when it ends, so tab selection and
     * swipe-to-refresh do not start a second load while one is pending.
     */
    private boolean refreshing = false;

    public static Fragment newInstance() {
        return new CollectionNotesFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that is not a ScrCollection fails here with a ClassCastException.
        collectionScreen = (ScrCollection) activity;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the tab is shown it takes over the back key, logs the tab selection and does a
        // local (non-syncing) reload.
        if (isVisibleToUser) {
            collectionScreen.setBackPressInterceptor(this);
            AnalyticsEvent analyticsEvent = new AnalyticsEvent.AnalyticsEventBuilder("Collections",
                    "ACTION_TAB_SELECTED", getString(R.string.anl_notes_tab_selected)).build();
            AnalyticsHelper.getInstance().trackEvent(analyticsEvent);
            if (!refreshing) {
                refreshing = true;
                loadNotesAsync(false);
            }
        } else {
            // Leaving the tab ends selection mode so the shared option menu does not stay open
            // over another tab; the interceptor is released only in that case.
            if (selectionMode) {
                collectionScreen.setBackPressInterceptor(null);
                setSelectionMode(false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_collection_notes, container, false);
        initViews();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Event subscription is tied to onStart and onStop, so sync events that arrive while the
        // fragment is stopped are not handled.
        subscribeEvents();
    }

    @Override
    public void onStop() {
        super.onStop();
        unsubscribeEvents();
    }

    /**
     * The worker thread only posts back to the UI thread, so the reload, the list refresh and the
     * clearing of the refreshing flag all run on the UI thread. refresh=true syncs through the
     * controller, false only loads the local list.
     */
    private synchronized void loadNotesAsync(final boolean refresh) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                collectionScreen.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadNotes(refresh);
                        refreshList();
                        refreshing = false;
                    }
                });
            }
        }).start();
    }

    void initViews() {
        refreshLayout=(SwipeRefreshLayout) rootView.findViewById(R.id.srlRefreshNote);
        refreshLayout.setColorSchemeResources(R.color.primary, R.color.custom_pop_up_bg, R.color.dark_green);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe control is disabled while loading; reloadNotes uses "refreshing and
                // disabled" as the sign that a swipe started the load and then turns the indicator
                // off.
                refreshLayout.setEnabled(false);
                if (!refreshing) {
                    refreshing=true;
                    loadNotesAsync(true);
                }
            }
        });
        notesListView = rootView.findViewById(R.id.lvNotes);
        // The first load syncs and runs on the calling thread. It must come after refreshLayout is
        // assigned, because reloadNotes reads it.
        reloadNotes(true);
        // getView binds views by position in the id array (text, timestamp, divider) and uses the
        // single key only to fetch the item, so the order of the three ids matters.
        adapter = new CollectionNotesAdapter(getActivity(),
                notes,
                R.layout.notes_list_item,
                new String[]{"KEY_DATA"},
                new int[]{R.id.tvNotesText, R.id.tvNotesTimestamp, R.id.vTop});
        notesListView.setAdapter(adapter);
        notesListView.setOnItemClickListener(this);
        addNoteImage = rootView.findViewById(R.id.ivAddNotes);
        // When opened from chat the list is pick-only: no add button, no long-press selection, and
        // a tap returns the note.
        if (collectionScreen.fromChat) {
            setAddButtonVisible(false);
        } else {
            notesListView.setOnItemLongClickListener(this);
            addNoteImage.setOnClickListener(this);
        }
        updateEmptyState();
    }

    private void updateEmptyState() {
        // With no notes, the flag decides between a progress bar (documents not downloaded yet)
        // and the "no notes" message. With notes, the whole empty panel is hidden.
        if (notes == null || notes.size() == 0) {
            rootView.findViewById(R.id.llEmptyList).setVisibility(View.VISIBLE);

            //update message along with image icon to refresh or docs not available
            TextView emptyMessageTextView = (TextView) rootView.findViewById(R.id.tvNoNotes);
            ProgressBar emptyImageView = (ProgressBar) rootView.findViewById(R.id.ivLoadingList);
            boolean isDocsDownloaded = SettingsManager.getInstance().getBoolean("IS_COLLECTION_DOCS_DOWNLOADED", false);
            if (!isDocsDownloaded) {
                //is download of docs is in progress, show loading progress bar
                emptyImageView.setVisibility(View.VISIBLE);
                emptyMessageTextView.setVisibility(View.GONE);
            } else
            {
                // for completed download, show message for no saved collections
                emptyImageView.setVisibility(View.GONE);
                emptyMessageTextView.setVisibility(View.VISIBLE);
                emptyMessageTextView.setText(R.string.msg_no_coll_note_added);
            }
        } else rootView.findViewById(R.id.llEmptyList).setVisibility(View.GONE);
    }

    private void reloadNotes(boolean refresh) {
        // The list is cleared before the controller call, so the shared list is empty if that call
        // fails partway.
        notes.clear();
        if (refresh) CollectionController.getInstance().syncNotesCollection();
        else CollectionController.getInstance().loadNotesList();
        List<NotesCollectionItem> listNotes = CollectionController.getInstance().getNotesList();
        for (NotesCollectionItem notesItem : listNotes) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("KEY_DATA", notesItem);
            notes.add(map);
        }

        // This stops the indicator whenever a swipe has left the layout refreshing and disabled,
        // whichever load finishes.
        if (refreshLayout.isRefreshing() && !refreshLayout.isEnabled()) {
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The note text goes back to the caller in the "EXTRA_IS_TEXT" extra with RESULT_OK, and
        // the activity closes.
        if (collectionScreen.fromChat) {
            NotesCollectionItem notesItem = (NotesCollectionItem) notes.get(position).get("KEY_DATA");

            Intent intent = new Intent();
            intent.putExtra("EXTRA_IS_TEXT", notesItem.getNoteText());
            collectionScreen.setResult(Activity.RESULT_OK, intent);
            collectionScreen.finish();
        } else {
            // In multiple-choice mode the list has already toggled the tapped row, so the count
            // and positions are read after the toggle. Example: with one row checked, tapping a
            // second row makes the count 2, which hides Edit.
            if (selectionMode) {
                checkedCount = notesListView.getCheckedItemCount();
                updateOptionButtons();
                checkedPositions = notesListView.getCheckedItemPositions();
            } else {
                NotesCollectionItem notesItem = (NotesCollectionItem) notes.get(position).get("KEY_DATA");
                ConfirmationDialog confirmationDialog = new ConfirmationDialog(getActivity(), 0, notesItem.getNoteText(), null, true, null);
                confirmationDialog.show();
                // In single-choice mode a tap marks the row checked; clearing the choices and
                // refreshing removes that highlight once the note is shown in the dialog.
                notesListView.clearChoices();
                refreshList();
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
        if (!selectionMode) {
            // showOptionMenu must run before setSelectionMode, because setSelectionMode toggles
            // views that showOptionMenu looks up. The pressed row is checked only afterwards,
            // since setSelectionMode clears all choices.
            showOptionMenu();
            setSelectionMode(true);
            notesListView.setItemChecked(position, true);
            checkedCount = notesListView.getCheckedItemCount();
            updateOptionButtons();
            checkedPositions = notesListView.getCheckedItemPositions();

        }
        // Returning true consumes the long press so the list does not also deliver a click for the
        // same touch.
        return true;
    }

    @Override
    public void onClick(View view) {
        String filePath = null;
        switch (view.getId()) {
            case R.id.ivAddNotes:
                showNoteDialog(null);
                break;
            case R.id.rlOptionEdit: {
                // The position of the checked note is found by scanning all keys and keeping only
                // those with value true. Edit is visible only when exactly one row is checked.
                // Example: {2:false, 5:true} gives pos 5.
                int pos = -1;
                for (int i = checkedPositions.size() - 1; i >= 0; --i) {
                    if (checkedPositions.get(checkedPositions.keyAt(i)))
                        pos = checkedPositions.keyAt(i);
                }
                HashMap<String, Object> noteMap = (HashMap<String, Object>) adapter.getItem(pos);
                NotesCollectionItem notesItem = (NotesCollectionItem) noteMap.get("KEY_DATA");
                String note = notesItem.getNoteText();
                showNoteDialog(note);
                break;
            }
            case R.id.rlOptionDelete:
                // Keys are visited from highest to lowest so that removing by index does not shift
                // the positions still to be removed. Example: checked 1 and 4 removes index 4
                // first, then index 1.
                for (int i = checkedPositions.size() - 1; i >= 0; --i) {
                    if (checkedPositions.get(checkedPositions.keyAt(i))) {
                        HashMap<String, Object> noteItem = notes.get(checkedPositions.keyAt(i));
                        NotesCollectionItem noteCollectionItem = (NotesCollectionItem) noteItem.get("KEY_DATA");
                        // The note's backing file is deleted before its entry is dropped from the
                        // local list and from the controller at the same index.
                        FileUtils.deleteFile(noteCollectionItem.getFilePath());

                        // The key is an int, so this is ArrayList.remove(int), which removes by
                        // index and not by value.
                        notes.remove(checkedPositions.keyAt(i));
                        CollectionController.getInstance().removeNote(checkedPositions.keyAt(i));
                    }
                }
                // Leaving selection mode also clears the list's choices, so the stale checked
                // positions are not reused.
                setSelectionMode(false);
                adapter.notifyDataSetChanged();
                updateEmptyState();
                break;
            case R.id.btnSaveNote:
                String typedText = noteTextInput.getText().toString().trim();
                // Blank or whitespace-only input keeps the dialog open and saves nothing.
                if (typedText == null || typedText.isEmpty()) return;
                else {
                    // Saving while in selection mode is an edit: the old entry and its file are
                    // removed, and its path is passed on so the new text is written to the same
                    // file and the note moves to the top.
                    if (selectionMode) {
                        // the edited note is the checked one; unchecked positions stay in the array as false
                        int position = checkedPositions.keyAt(0);
                        for (int i = checkedPositions.size() - 1; i >= 0; --i) {
                            if (checkedPositions.get(checkedPositions.keyAt(i)))
                                position = checkedPositions.keyAt(i);
                        }
                        HashMap<String, Object> noteCollectionItem = notes.get(position);
                        NotesCollectionItem notesItem = (NotesCollectionItem) noteCollectionItem.get("KEY_DATA");
                        filePath = notesItem.getFilePath();
                        FileUtils.deleteFile(notesItem.getFilePath());
                        notes.remove(position);
                        CollectionController.getInstance().removeNote(position);

                        setSelectionMode(false);
                    }

                    // filePath stays null for a new note, so saveNote creates a fresh path.
                    saveNote(filePath, typedText.trim());
                    notesListView.clearChoices();
                    noteDialog.dismiss();
                }
                break;
            case R.id.btnCancel:
                noteDialog.dismiss();
                break;
        }
    }

    private void showNoteDialog(String note) {
        // Each call builds a fresh dialog and rebinds Cancel and Save to this fragment's onClick,
        // which tells them apart by view id. A non-empty note prefills the text and puts the
        // cursor at its end.
        noteDialog = new AddNoteDialog(getActivity());
        noteDialog.setContentView(R.layout.dlg_add_new_note);
        noteTextInput = noteDialog.findViewById(R.id.etNoteText);
        if (!StringUtils.isNullOrEmpty(note)) {
            noteTextInput.setText(note);
            noteTextInput.setSelection(note.length());
        }
        noteDialog.findViewById(R.id.btnCancel).setOnClickListener(this);
        noteDialog.findViewById(R.id.btnSaveNote).setOnClickListener(this);
        noteDialog.showDialog();
    }

    void setAddButtonVisible(boolean visible) {
        addNoteImage.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void setOptionMenuVisible(boolean visible) {
        shadowView.setVisibility(visible ? View.VISIBLE : View.GONE);
        menuOptionLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void updateOptionButtons() {
        // Edit and its separator appear only for exactly one checked note. Delete stays visible
        // but is disabled at zero.
        if (checkedCount == 1) {
            editButton.setVisibility(View.VISIBLE);
            separatorView.setVisibility(View.VISIBLE);
        } else {
            editButton.setVisibility(View.GONE);
            separatorView.setVisibility(View.GONE);
        }

        if (checkedCount == 0) {
            deleteButton.setEnabled(false);
        } else deleteButton.setEnabled(true);
    }

    void showOptionMenu() {
        // These views belong to the activity layout, not to rootView, and are looked up again each
        // time selection mode starts.
        menuOptionLayout = collectionScreen.findViewById(R.id.llMenuOption);
        editButton = collectionScreen.findViewById(R.id.rlOptionEdit);
        editButton.setText(getString(R.string.btn_edit));

        shadowView = collectionScreen.findViewById(R.id.ivShadow);
        separatorView = collectionScreen.findViewById(R.id.ivSeparator);
        editButton.setVisibility(View.VISIBLE);
        separatorView.setVisibility(View.VISIBLE);

        editButton.setOnClickListener(this);
        deleteButton = collectionScreen.findViewById(R.id.rlOptionDelete);
        deleteButton.setOnClickListener(this);
    }

    void setSelectionMode(boolean isMode) {
        selectionMode = isMode;
        setOptionMenuVisible(selectionMode);
        setAddButtonVisible(!isMode);
        notesListView.clearChoices();
        // Single-choice mode outside selection still lets the list mark a tapped row, which
        // onItemClick clears.
        notesListView.setChoiceMode(isMode ? AbsListView.CHOICE_MODE_MULTIPLE : AbsListView.CHOICE_MODE_SINGLE);
    }

    private void saveNote(String filePath, String noteText) {
        adapter.notifyDataSetInvalidated();
        // Without a path, a new note file path is created under the collection category for the
        // note media type.
        if (filePath == null)
            filePath = StoragePaths.createMediaFilePath(StoragePaths.Category2.COLLECTION, StoragePaths.MediaType.NOTE);
        FileUtils.writeBytes(filePath, noteText.getBytes(), false);
        NotesCollectionItem notesItem = new NotesCollectionItem(filePath, noteText, TimeFormatter.currentTime());
        // The new note is inserted at index 0 both in the controller and in the local list.
        // Deletes also use one index for both, so the code relies on the two lists staying in the
        // same order.
        CollectionController.getInstance().addNote(0, notesItem);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("KEY_DATA", notesItem);
        notes.add(0, map);
        // New notes go to the top, so the list scrolls there to show the saved note.
        notesListView.smoothScrollToPosition(0);
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    private void refreshList() {
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    @Override
    public boolean intercept() {
        // The back key is consumed only to leave selection mode; otherwise false lets the activity
        // handle it as usual. The menu check guards against selection mode being set before
        // showOptionMenu ran.
        if (selectionMode && menuOptionLayout != null) {
            setSelectionMode(false);
            notesListView.requestLayout();
            return true;
        }
        return false;
    }

    private void subscribeEvents() {
        // The fragment registers with value 1000 and receives the events of channel 8 until
        // unsubscribeEvents.
        EventManager.getInstance().getChannel(8).register(this, 1000);
    }


    private void unsubscribeEvents() {
        EventManager.getInstance().getChannel(8).unregister(this);
    }

    @Override
    public int eventNotify(int id, Object data) {
        switch (id) {

            // Only status 2 of event 104 triggers a work step: a syncing reload posted to the UI
            // thread, since the event may arrive on another thread. Event 104 returns 2 whatever
            // its status, and every other id returns 3.
            case 104:
                int status = (Integer) data;
                if (status == 2) {
                    collectionScreen.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reloadNotes(true);
                            refreshList();
                        }
                    });
                }
                return 2;
            default:
                break;
        }
        return 3;
    }

    /**
     * A view-holder adapter that keeps the data list and the id array so getView can bind the
     * three row views itself.
     */
    private class CollectionNotesAdapter extends SimpleAdapter {
        private Context context;

        private int layoutRes;
        private List<? extends Map<String, ?>> items;
        private String[] fromKeys;
        private int[] toIds;

        public CollectionNotesAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);

            this.context = context;
            this.items = data;
            this.layoutRes = resource;
            this.fromKeys = from;
            this.toIds = to;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            NoteViewHolder holder;
            View view = null;

            // New rows are inflated and their three views cached in a holder stored as the tag.
            // Recycled rows reuse the holder, so every row shown must set all three views.
            if (convertView == null) {
                holder = new NoteViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(this.layoutRes, parent, false);
                holder.noteTextView = view.findViewById(toIds[0]);
                holder.timestampView = view.findViewById(toIds[1]);
                holder.dividerView = view.findViewById(toIds[2]);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (NoteViewHolder) view.getTag();
            }

            if (!items.isEmpty()) {
                // The divider above a row is hidden only for the first row, so there is no line at
                // the top of the list.
                if (position == 0) holder.dividerView.setVisibility(View.GONE);
                else holder.dividerView.setVisibility(View.VISIBLE);
                Map<String, ?> dataset = items.get(position);
                NotesCollectionItem item = (NotesCollectionItem) dataset.get(this.fromKeys[0]);
                holder.noteTextView.setText(item.getNoteText());
                String timestamp = TimeFormatter.formatTimestamp(item.getTimeStamp());
                holder.timestampView.setText(timestamp);
            }

            return view;
        }
    }

    /**
     * Holds the row's text, timestamp and divider views so they are looked up once per inflated
     * row.
     */
    static class NoteViewHolder {
        private TextView noteTextView;
        private TextView timestampView;
        private View dividerView;
    }
}
