/*
 * Runs the audio tab of a collection screen. It lists saved audio clips, plays one clip at a time
 * with progress shown on its row, records new clips until a 31000 ms timer runs out, and lets the
 * user rename or delete clips in a multi-select mode. Each map in items wraps one
 * AudioCollectionItem under "KEY_DATA" and stays index-aligned with CollectionController's audio
 * list, so inserts and removals go to both at the same position. Shared flags (recording,
 * recordingMode, playing, mediaActive) and recordedFilePath carry the recording and playback state
 * between click handlers, media events from eventNotify and the timer. Back presses, tab hiding,
 * onStop and onDestroy all unwind recording and playback through the same steps.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.framework.core.events.EventListener;
import com.framework.core.events.EventManager;
import com.framework.core.logging.AppLogger;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.ChatController;
import com.dordavia.sling.controller.CollectionController;
import com.dordavia.sling.database.ChatConversationManager;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.media.MediaPlayerComponent;
import com.dordavia.sling.media.MediaUtils;
import com.dordavia.sling.model.AudioCollectionItem;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.ui.utils.ChatActionFactory;
import com.dordavia.sling.ui.utils.views.Button;
import com.dordavia.sling.util.BitmapUtils;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.TimeFormatter;
import com.dordavia.sling.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class AudioCollectionFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, EventListener,
        BaseActivity.BackPressInterceptor {

    private ScrCollection host;
    private ListView listView;
    private View rootView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout recordingLayout;
    private ImageView recordButton, stopButton;
    private AddNoteDialog saveDialog, discardDialog;
    private EditText fileNameEditText;
    private AudioListAdapter adapter;
    /**
     * Backing list shared with the adapter; each entry maps "KEY_DATA" to one AudioCollectionItem,
     * and index i matches index i of CollectionController's audio list.
     */
    private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
    private CountDownTimer recordTimer;
    /**
     * True only while the recorder runs; recordingMode stays true after a stop until the clip is
     * saved or discarded, so the recording panel stays on screen.
     */
    private boolean recording;
    private boolean recordingMode = false;
    /**
     * Follows the user's play/pause toggles, while mediaActive follows the player's events;
     * isPlaybackActive checks either one.
     */
    private boolean playing = false;
    private boolean mediaActive = false; // true from play start until completion, error or stop
    /**
     * Non-null only while the progress loop runs; startProgressUpdates creates it and
     * stopProgressUpdates nulls it, which is what ends the loop.
     */
    private Handler progressHandler;
    /**
     * The file that resumePlayback plays and that save, rename and discard act on; it holds either
     * the latest recording or the clip last chosen in the list.
     */
    private String recordedFilePath;
    /**
     * Length in milliseconds, written by timer ticks or copied from an item being renamed, and
     * stored in the next item createRecordedItem builds.
     */
    private long recordDuration;

    // Runnable to update progress periodically
    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (progressHandler != null) {
                // Reposts itself every 500 ms; once stopProgressUpdates has cleared the handler,
                // no further run is posted.
                progressHandler.postDelayed(this, 500);
            }
        }
    };

    private LinearLayout optionMenuLayout;
    private Button editButton, deleteButton;
    private View optionMenuShadow, optionMenuSeparator;
    /**
     * Whether the clip in recordedFilePath is already in the list, so starting a new take does not
     * add the same clip twice.
     */
    private boolean recordingSaved = false;
    private boolean selectionMode = false;
    private int checkedCount = 0;
    /**
     * Checked-state map from the list view, keyed by position; setSelectionMode sets it to null
     * until a long press or tap fetches it again.
     */
    private SparseBooleanArray checkedPositions = null;
    /**
     * Map built by createRecordedItem, or taken from the row being renamed, that
     * prependRecordedItem inserts at the top of items.
     */
    private HashMap<String, Object> pendingItem = new HashMap<>();
    /**
     * Blocks a second reload while one posted by reloadItemsAsync has not yet run; that run resets
     * it at its end.
     */
    private boolean refreshing = false;

    public static Fragment newInstance() {
        return new AudioCollectionFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a ScrCollection, because this cast throws ClassCastException for any
        // other activity; its fromChat and sessionId fields decide how taps behave.
        host = (ScrCollection) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_collection_audio, container, false);
        initViews();
        // Registering here lets a finished collection download reload the list while the view
        // exists; onDestroyView removes it.
        registerCollectionListener();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the collection listener registered in onCreateView and any media listener.
        unregisterCollectionListener();
        unregisterRecordListener();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Becoming visible makes this tab the receiver of back presses; leaving selection mode
            // when hidden clears it again.
            host.setBackPressInterceptor(this);
            AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder("Collections",
                    "ACTION_TAB_SELECTED",
                    getString(R.string.anl_audio_tab_selected)).build());
            if (!refreshing) {
                refreshing = true;
                // Reloads from the local list (false) rather than syncing, and only if no reload
                // is already pending.
                reloadItemsAsync(false);
            }
        } else if (recordingMode && recordingLayout != null) {
            if (!recording) {
                if (playing) {
                    setPlayPauseSelected(false);
                    stopPlayback();
                }
                setRecordingMode(false);
                stopButton.setEnabled(true);
                FileUtils.deleteFile(recordedFilePath);
                recordedFilePath = null;
                UiUtils.showShortToast(getString(R.string.dlg_msg_audio_recorded_discarded));
            } else {
                discardRecording();
            }
        } else {
            // Otherwise any playback is stopped and selection mode is closed, so the tab returns
            // in its plain list state.
            if (isPlaybackActive()) {
                stopPlayback();
                resetPlaybackState();
            }
            if (selectionMode) {
                host.setBackPressInterceptor(null);
                setSelectionMode(false);
            }
        }
    }

    /**
     * Initialize views.
     */
    void initViews() {
        swipeRefreshLayout = rootView.findViewById(R.id.srlRefreshAudio);
        swipeRefreshLayout.setColorSchemeResources(R.color.primary, R.color.custom_pop_up_bg, R.color.dark_green);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Disabling the layout marks this as a pull-to-refresh; loadItems later sees the
                // refresh spinner plus the disabled state, hides the spinner and allows pulling
                // again. A pull does a full sync (true).
                swipeRefreshLayout.setEnabled(false);
                if (!refreshing) {
                    refreshing = true;
                    reloadItemsAsync(true);
                }
            }
        });

        recordButton = rootView.findViewById(R.id.ivRecordAudio);
        stopButton = rootView.findViewById(R.id.ivStopBtn);
        listView = rootView.findViewById(R.id.lvAudio);
        // Items are loaded before the adapter is built because the adapter wraps this same list.
        // The load must also come after swipeRefreshLayout is assigned, since loadItems reads it.
        loadItems(true);

        // Only "KEY_DATA" is used as a key, and getView reads the six ids by index: 0 name, 1
        // timestamp, 2 play button, 3 progress bar, 4 elapsed time, 5 the view with id vTop.
        adapter = new AudioListAdapter(getActivity(), items,
                R.layout.audio_list_item, new String[]{"KEY_DATA"},
                new int[]{R.id.tvAudioName, R.id.tvAudioTimestamp, R.id.ivPlayBtn, R.id.pbPlayingAudio,
                        R.id.tvAudioTimeElapsed, R.id.vTop});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // When opened from a chat the list only picks a clip: there is no record button and no
        // long-press selection, and a tap sends the clip (see onItemClick).
        if (host.fromChat) {
            setRecordButtonVisible(false);
        } else {
            listView.setOnItemLongClickListener(this);
            recordButton.setOnClickListener(this);
        }

        updateEmptyState();
    }

    /**
     * Update the empty list layout according to the list state.
     */
    private void updateEmptyState() {
        if (items == null || items.size() == 0) {
            rootView.findViewById(R.id.llEmptyList).setVisibility(View.VISIBLE);
            TextView noAudioClips = rootView.findViewById(R.id.tvNoAudioClips);
            ProgressBar loadingImage = rootView.findViewById(R.id.ivLoadingList);
            // While this flag is false or unset, an empty list shows the loading spinner and hides
            // the message; once it is true, the no-clips message is shown instead.
            boolean isDownloadedInitially = SettingsManager.getInstance().getBoolean("IS_COLLECTION_AUDIOS_DOWNLOADED", false);
            if (!isDownloadedInitially) {
                loadingImage.setVisibility(View.VISIBLE);
                noAudioClips.setVisibility(View.GONE);
            } else {
                loadingImage.setVisibility(View.GONE);
                noAudioClips.setVisibility(View.VISIBLE);
                noAudioClips.setText(R.string.msg_no_coll_audio_added);
            }
        } else {
            rootView.findViewById(R.id.llEmptyList).setVisibility(View.GONE);
        }
    }

    /**
     * SimpleAdapter subclass that binds its own rows through a ViewHolder and marks one row,
     * playingPosition, as the playing one; -1 means no row.
     */
    private class AudioListAdapter extends SimpleAdapter {
        private Context context;
        private List<? extends Map<String, ?>> items;
        private int layoutId;
        private String[] keys;
        private int[] viewIds;
        int playingPosition = -1;

        public AudioListAdapter(Context context, List<? extends Map<String, ?>> items, int resource,
                                String[] from, int[] to) {
            super(context, items, resource, from, to);
            this.context = context;
            this.items = items;
            this.layoutId = resource;
            this.keys = from;
            this.viewIds = to;
        }

        public void setPlayingPosition(int playingPosition) {
            this.playingPosition = playingPosition;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            // Rows are inflated once and then reused; the holder keeps the looked-up views, so
            // recycled rows skip findViewById.
            if (v == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(layoutId, parent, false);

                holder.titleView = v.findViewById(viewIds[0]);
                holder.timestampView = v.findViewById(viewIds[1]);
                holder.elapsedView = v.findViewById(viewIds[4]);
                holder.playButton = v.findViewById(viewIds[2]);
                holder.progressBar = v.findViewById(viewIds[3]);
                holder.container = v.findViewById(viewIds[5]);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            if (!items.isEmpty()) {
                // The vTop view is hidden on the first row only and shown on every other row.
                if (position == 0) {
                    holder.container.setVisibility(View.GONE);
                } else {
                    holder.container.setVisibility(View.VISIBLE);
                }

                final AudioCollectionItem item = (AudioCollectionItem) items.get(position).get(keys[0]);
                String audio = item.getFileName();
                holder.titleView.setText(audio);
                holder.timestampView.setText(TimeFormatter.formatTimestamp(item.getTimeStamp()));

                // Click listener
                holder.playButton.setOnClickListener(new ItemPlayClickListener(position, item.getFilePath(), playing));

                if (position == playingPosition) {
                    // Apply playing state
                    holder.playButton.setSelected(playing);
                    // Restore progress for this item
                    int duration = MediaPlayerComponent.getInstance().getDuration();
                    if (duration != 0) {
                        int currentPos = MediaPlayerComponent.getInstance().getCurrentPosition();
                        // Percent done: 15000 ms into a 60000 ms clip gives 15000*100/60000 = 25.
                        // At 0 % the bar and label keep whatever they showed before.
                        int progress = (currentPos * 100) / duration;
                        if (progress > 0) {
                            holder.progressBar.setProgress(progress);
                            String elapsedTime = TimeFormatter.formatDuration(currentPos);
                            holder.elapsedView.setText(elapsedTime);
                        }
                    }
                } else {
                    // Rows that are not playing are reset in full, so a recycled row does not keep
                    // another clip's progress; the label shows the clip's total duration.
                    holder.playButton.setSelected(false);
                    holder.progressBar.setProgress(0);
                    holder.elapsedView.setText(TimeFormatter.formatDuration(item.getDuration()));
                }
            }

            return v;
        }

        private class ItemPlayClickListener implements View.OnClickListener {
            int position;
            String filePath;
            boolean wasPlaying;

            public ItemPlayClickListener(int position, String filePath, boolean playing) {
                this.position = position;
                this.filePath = filePath;
                this.wasPlaying = playing;
            }

            @Override
            public void onClick(View v) {
                // The list is disabled in recording mode, so row play buttons do nothing then.
                if (!listView.isEnabled()) {
                    return;
                }

                // Check if new item clicked
                if (adapter.playingPosition != position) {
                    recordedFilePath = filePath;
                    adapter.setPlayingPosition(position);
                    playing = false;
                }

                // A missing file only shows a toast and does not start playback.
                if (!FileUtils.fileExists(filePath)) {
                    UiUtils.showShortToast(getString(R.string.msg_file_does_not_exist));
                    return;
                }

                // Redraws rows so the previously playing row loses its playing look before the
                // toggle.
                adapter.notifyDataSetChanged();
                togglePlayback();
            }
        }

        // Helper method to clear state when playback stops
        public void clearPlayingPosition() {
            this.playingPosition = -1;
        }
    }

    static class ViewHolder {
        private TextView titleView;
        private TextView timestampView;
        private TextView elapsedView;
        private ImageView playButton;
        private ProgressBar progressBar;
        private View container;
    }

    /**
     * Rebuilds items from CollectionController: true calls syncAudioCollection, false calls
     * loadAudioList, then each item from getAudioList is wrapped under "KEY_DATA". It does not
     * notify the adapter; callers do that.
     */
    private void loadItems(boolean download) {
        items.clear();
        if (download) {
            CollectionController.getInstance().syncAudioCollection();
        } else {
            CollectionController.getInstance().loadAudioList();
        }

        List<AudioCollectionItem> audioList = CollectionController.getInstance().getAudioList();
        for (AudioCollectionItem item : audioList) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("KEY_DATA", item);
            items.add(map);
        }

        // Hide progress circle after reload, whichever load finishes
        if (swipeRefreshLayout.isRefreshing() && !swipeRefreshLayout.isEnabled()) {
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setEnabled(true);
        }
    }

    /**
     * The worker thread only posts back to the UI thread, so loading, resetting playback state and
     * updating the empty view all run on the main thread in that order, with refreshing cleared
     * last.
     */
    private synchronized void reloadItemsAsync(final boolean download) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadItems(download);
                        resetPlaybackState();
                        updateEmptyState();

                        refreshing = false;
                    }
                });
            }
        }).start();
    }

    /**
     * Set visibility of the record button.
     */
    void setRecordButtonVisible(boolean visible) {
        recordButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Show/hide recording mode.
     */
    void showRecordingView(boolean visible) {
        ImageView shadowRecording = rootView.findViewById(R.id.ivShadowRecording);
        // recordingLayout is assigned only here, so the recordingLayout != null checks elsewhere
        // mean the panel has been shown at least once.
        recordingLayout = rootView.findViewById(R.id.llAudioRecording);
        recordingLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        shadowRecording.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            // Opening the panel puts Stop in its selected state and keeps play and save disabled
            // until a clip exists.
            setStopButtonState(true);
            setRecordingControlsEnabled(false);
            stopButton.setOnClickListener(this);
        }
    }

    /**
     * Set state of the 'Stop' button selected/enabled.
     */
    void setStopButtonState(boolean selected) {
        stopButton.setSelected(selected);
        // Selecting the button does not enable it again; callers that need it active call
        // setEnabled(true) themselves.
        if (!selected) {
            stopButton.setEnabled(false);
        }
    }

    /**
     * Set play/pause button selected.
     * @param selected - true for play state, false for pause.
     */
    void setPlayPauseSelected(boolean selected) {
        ImageView playBtn = rootView.findViewById(R.id.ivPlayPauseBtn);
        playBtn.setSelected(selected);
    }

    /**
     * Set enabled state to the save and play/pause buttons.
     */
    void setRecordingControlsEnabled(boolean enabled) {
        ImageView playPauseButton = rootView.findViewById(R.id.ivPlayPauseBtn);
        playPauseButton.setEnabled(enabled);
        ImageView saveButton = rootView.findViewById(R.id.ivAudioSaveBtn);
        saveButton.setEnabled(enabled);
        // Listeners are attached only when enabling; disabling leaves them set, and the disabled
        // views receive no clicks.
        if (enabled) {
            playPauseButton.setOnClickListener(this);
            saveButton.setOnClickListener(this);
        }
    }

    /**
     * Show 'Save' dialog.
     */
    @SuppressWarnings("unchecked")
    private void showSaveDialog(int position) {
        saveDialog = new AddNoteDialog(getActivity());
        saveDialog.setContentView(R.layout.dlg_save_audio);
        TextView saveTitle = saveDialog.findViewById(R.id.tvSaveAudio);
        fileNameEditText = saveDialog.findViewById(R.id.etAudioName);
        Button btnSave = saveDialog.findViewById(R.id.btnSaveAudio);
        // Any position other than -1 opens the dialog to rename that list item; -1 names the fresh
        // recording.
        if (position != -1) {
            saveTitle.setText(getString(R.string.btn_edit_title));

            // Copies the item's path and duration into the shared fields, so the save handler
            // renames that file and rebuilds an item with the same duration.
            pendingItem = (HashMap<String, Object>) adapter.getItem(position);
            AudioCollectionItem item = (AudioCollectionItem) pendingItem.get("KEY_DATA");
            String audioName = item.getFileName();
            recordedFilePath = item.getFilePath();
            recordDuration = item.getDuration();
            fileNameEditText.setText(audioName);
            fileNameEditText.selectAll();
        } else {
            saveTitle.setText(getString(R.string.dlg_audio_save_title));
        }

        // The tag carries the position to the btnSaveAudio branch of onClick.
        btnSave.setTag(position);
        saveDialog.findViewById(R.id.btnCancel).setOnClickListener(this);
        btnSave.setOnClickListener(this);
        saveDialog.showDialog();
    }

    /**
     * Show 'Discard' dialog.
     */
    private void showDiscardDialog() {
        // This fragment handles the dialog's buttons in onClick: btnPositive opens the save
        // dialog, and btnNegative deletes the clip and closes the panel.
        discardDialog = new ConfirmationDialog(host, 0, getString(R.string.dlg_msg_do_you_want_to_discard_audio),
                getString(R.string.btn_save), getString(R.string.btn_discard), false, this);
        discardDialog.show();
    }

    /**
     * Set audio fragment 'Recording' mode UI.
     *
     * @param recording - true if start recording audio, else false.
     */
    private void setRecordingMode(boolean recording) {
        recordingMode = recording;
        showRecordingView(recording);
        setRecordButtonVisible(!recording);
        // Disabling the list also blocks row play buttons, because ItemPlayClickListener checks
        // isEnabled.
        listView.setEnabled(!recording);
    }

    /**
     * Start the recording count down timer.
     */
    private void startRecordTimer() {
        // Runs for 31000 ms with a tick every 1000 ms; onTick stores the elapsed time, and
        // onFinish stops the recorder if it is still running.
        recordTimer = new RecordCountDownTimer(31000L, 1000L);
        recordTimer.start();
    }

    /**
     * Stop the recording count down timer.
     */
    private void cancelRecordTimer() {
        // Does nothing when no timer is set, so every stop path can call it.
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Picking a clip from a chat sends it to that chat's session and closes the screen.
        if (host.fromChat) {
            AudioCollectionItem item = (AudioCollectionItem)
                    items.get(position).get("KEY_DATA");
            File file = new File(item.getFilePath());
            // Files larger than BitmapUtils.MAX_FILE_SIZE are not sent. The screen stays open and
            // only the toolbar is set up again.
            if (file.length() > BitmapUtils.MAX_FILE_SIZE) {
                host.setupToolbar();
                return;
            }

            // The activity finishes first, then the clip is sent through ChatActionFactory, with
            // sender and receiver ids taken from the host's session.
            getActivity().finish();
            Session session = ChatConversationManager.getInstance().getSession(host.sessionId);
            ChatActionFactory.getInstance().sendMedia(host.sessionId,
                    item.getFilePath(), null, 2,
                    ChatActionFactory.getFromId(session), ChatActionFactory.getToId(session));

            ServiceInvoker.invokeService(8, 25, null);
        } else {
            // In selection mode each tap toggles the row through the list's multiple choice mode,
            // so the count and map are read back afterwards.
            if (selectionMode) {
                checkedCount = listView.getCheckedItemCount();
                updateOptionButtons();
                checkedPositions = listView.getCheckedItemPositions();
            } else {
                // Outside selection mode a tap must not leave the row checked or highlighted,
                // which single choice mode would otherwise do.
                view.setActivated(false);
                listView.setItemChecked(position, false);
            }
        }
    }

    /**
     * Set Visibility to the options menu buttons.
     */
    void updateOptionButtons() {
        // Show edit button only if one item is checked
        if (checkedCount == 1) {
            editButton.setVisibility(View.VISIBLE);
            optionMenuSeparator.setVisibility(View.VISIBLE);
        } else {
            editButton.setVisibility(View.GONE);
            optionMenuSeparator.setVisibility(View.GONE);
        }
        // Delete is disabled when nothing is checked, for example after the last row is unchecked.
        if (checkedCount == 0) {
            deleteButton.setEnabled(false);
        } else {
            deleteButton.setEnabled(true);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press only enters selection mode; when already in it, the press is consumed with
        // no change. Returning true marks the long press as handled.
        if (!selectionMode) {
            if (isPlaybackActive()) {
                stopPlayback();
                resetPlaybackState();
            }
            showOptionMenu();
            setSelectionMode(true);
            // Fetched again here because setSelectionMode has just set it to null.
            checkedPositions = listView.getCheckedItemPositions();
            listView.setItemChecked(position, true);
            view.setActivated(true);
            checkedCount = listView.getCheckedItemCount();
            updateOptionButtons();
        }
        return true;
    }

    /**
     * Show listView options menu.
     */
    void showOptionMenu() {
        // The option menu views belong to the host activity, not to this fragment's layout, and
        // are looked up again on each long press.
        optionMenuLayout = host.findViewById(R.id.llMenuOption);
        optionMenuShadow = host.findViewById(R.id.ivShadow);

        editButton = host.findViewById(R.id.rlOptionEdit);
        editButton.setText(getString(R.string.btn_edit_title));
        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(this);

        optionMenuSeparator = host.findViewById(R.id.ivSeparator);
        optionMenuSeparator.setVisibility(View.VISIBLE);

        deleteButton = host.findViewById(R.id.rlOptionDelete);
        deleteButton.setOnClickListener(this);
    }

    /**
     * Show/hide listView option menu according to listView selection mode.
     */
    void toggleOptionMenu(boolean visible) {
        optionMenuShadow.setVisibility(visible ? View.VISIBLE : View.GONE);
        optionMenuLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Set listView items multiple selection mode.
     */
    void setSelectionMode(boolean select) {
        // Clearing choices before the mode switch drops any checks; selection uses multiple choice
        // mode and plain browsing uses single choice mode.
        selectionMode = select;
        toggleOptionMenu(select);
        setRecordButtonVisible(!select);
        checkedPositions = null;
        listView.clearChoices();
        listView.setChoiceMode(select ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onClick(View v) {
        // One handler serves the record controls, both dialogs and the option menu, told apart by
        // view id.
        switch (v.getId()) {
            case R.id.ivRecordAudio:
                // Starting a take first stops any list playback, then shows the panel, starts the
                // timer and listens for media events; the clip's path is collected later from
                // stopAudioRecording2.
                if (!recording) {
                    if (isPlaybackActive()) {
                        stopPlayback();
                        resetPlaybackState();
                    }
                    setRecordingMode(true);
                    recording = true;
                    startRecordTimer();
                    registerRecordListener();
                    ChatController.getInstance().requestCollectionAudio();
                }
                break;
            case R.id.ivStopBtn:
                // While recording, Stop ends the take and keeps its path; the clip is not yet in
                // the list.
                if (recording) {
                    recording = false;
                    cancelRecordTimer();
                    recordedFilePath = MediaUtils.getInstance().stopAudioRecording2();
                    recordingSaved = false;
                } else {
                    if (playing) {
                        stopPlayback();
                        setPlayPauseSelected(false);
                    }
                    if (!recordingSaved && recordedFilePath != null) {
                        String fileName = StoragePaths.createMediaFileName(StoragePaths.MediaType.AUDIO);
                        recordedFilePath = FileUtils.renameFile(recordedFilePath, fileName);
                        if (recordedFilePath != null) {
                            createRecordedItem();
                            prependRecordedItem();
                            recordingSaved = true;
                        }
                    }
                    // Restart recording
                    recording = true;
                    startRecordTimer();
                    ChatController.getInstance().requestCollectionAudio();
                }
                // Stop stays selected while recording and is disabled once stopped; play and save
                // are enabled only when stopped.
                setStopButtonState(recording);
                setRecordingControlsEnabled(!recording);
                break;
            case R.id.ivPlayPauseBtn:
                // Plays or pauses the clip in recordedFilePath and shows the new state on the
                // panel button.
                togglePlayback();
                setPlayPauseSelected(playing);
                break;
            case R.id.ivAudioSaveBtn:
                if (playing) {
                    stopPlayback();
                    setPlayPauseSelected(false);
                }
                showSaveDialog(-1);
                break;
            case R.id.btnCancel:
                saveDialog.dismiss();
                break;
            case R.id.btnSaveAudio:
                String fileName = fileNameEditText.getText().toString();
                // A blank name falls back to a generated media file name. Names containing any of
                // * \ / " : ? | < > are rejected: "memo:1" shows a toast and leaves the dialog
                // open.
                if (fileName == null || fileName.trim().isEmpty()) {
                    fileName = StoragePaths.createMediaFileName(StoragePaths.MediaType.AUDIO);
                } else if (fileName.matches(".*["
                        + Pattern.quote("*\\/\":?|<>")
                        + "].*")) {
                    UiUtils.showResToastAt(R.string.msg_alert_for_wrong_file_name_characters, Toast.LENGTH_SHORT, Gravity.CENTER);
                    return;
                }

                // Renames the file on disk; when this yields null, no item is added below.
                recordedFilePath = FileUtils.renameFile(recordedFilePath, fileName);
                saveDialog.dismiss();

                int position = (int) v.getTag();
                if (position != -1) { // If rename mode
                    // A rename removes the old entry from both lists at the same index; the
                    // renamed clip then goes back in at the top with a new timestamp.
                    items.remove(position);
                    CollectionController.getInstance().removeAudio(position);
                    setSelectionMode(false);
                } else {
                    // Saving a new recording closes the panel and enables Stop again for the next
                    // time the panel opens.
                    setRecordingMode(false);
                    stopButton.setEnabled(true);
                }

                if (recordedFilePath != null) {
                    recordingSaved = true;
                    createRecordedItem();
                    prependRecordedItem();
                }
                break;
            case R.id.btnNegative:
                // Discard chosen in the dialog: the clip is deleted and the panel closes.
                discardDialog.dismiss();
                FileUtils.deleteFile(recordedFilePath);
                recordedFilePath = null;
                setRecordingMode(false);
                stopButton.setEnabled(true);
                break;
            case R.id.btnPositive:
                discardDialog.dismiss();
                showSaveDialog(-1);
                break;
            case R.id.rlOptionEdit:
                if (isPlaybackActive()) {
                    stopPlayback();
                    resetPlaybackState();
                }
                int renamePosition = -1;
                // Walks the keys from last to first, so the smallest checked position wins. For
                // example, keys {2:false, 5:true} give 5; Edit is only shown when exactly one item
                // is checked.
                for (int i = checkedPositions.size() - 1; i >= 0; i--) {
                    if (checkedPositions.get(checkedPositions.keyAt(i))) {
                        renamePosition = checkedPositions.keyAt(i);
                    }
                }
                showSaveDialog(renamePosition);
                break;
            case R.id.rlOptionDelete:
                if (isPlaybackActive()) {
                    stopPlayback();
                    resetPlaybackState();
                }
                // Deletes from the highest position down so that each removal does not shift
                // positions still to come: with 1 and 3 checked, 3 goes first, then 1. The file,
                // the map entry and the controller entry are removed together.
                for (int i = checkedPositions.size() - 1; i >= 0; i--) {
                    int position2 = checkedPositions.keyAt(i);
                    if (checkedPositions.get(position2)) {
                        AudioCollectionItem item = (AudioCollectionItem)
                                items.get(position2).get("KEY_DATA");
                        FileUtils.deleteFile(item.getFilePath());
                        items.remove(position2);
                        CollectionController.getInstance().removeAudio(position2);
                    }
                }
                setSelectionMode(false);
                adapter.notifyDataSetChanged();
                updateEmptyState();
                break;
        }
    }

    @Override
    public int eventNotify(int eventId, Object data) {
        // Returns 2 for each id handled below and 3 for any other id.
        int nextStage = 2;
        switch (eventId) {
            case 5:
                AppLogger.log(Log.DEBUG, "FrgCollectionAudio: eventNotify(): MEDIA_PLAY_STARTED");
                // mediaActive is set on the start event. In recording mode only the panel flag
                // changes; in the list, the progress loop starts.
                mediaActive = true;
                if (recordingMode) {
                    playing = true;
                } else {
                    startProgressUpdates();
                }
                break;
            case 78:
                AppLogger.log(Log.DEBUG, "FrgCollectionAudio: eventNotify(): MEDIA_PLAY_PAUSED");
                if (!recordingMode) {
                    stopProgressUpdates();
                }
                break;
            case 4:
                AppLogger.log(Log.DEBUG, "FrgCollectionAudio: eventNotify(): MEDIA_ERROR");
                // Error and completion both drop the media listener and clear mediaActive, then
                // reset either the panel button or the list row.
                onMediaComplete();
                mediaActive = false;
                if (recordingMode) {
                    playing = false;
                    setPlayPauseSelected(false);
                } else {
                    resetPlaybackState();
                }
                break;
            case 3:
                AppLogger.log(Log.DEBUG, "FrgCollectionAudio: eventNotify(): MEDIA_COMPLETE");
                onMediaComplete();
                mediaActive = false;

                // Update play/pause button states
                if (recordingMode) {
                    playing = false;
                    setPlayPauseSelected(false);
                } else {
                    resetPlaybackState();
                    updateProgress();
                }
                break;
            case 104:
                AppLogger.log(Log.INFO, "FrgCollectionAudio", "eventNotify(): DOWNLOADED_COLLECTIONS");
                // data carries an int type; only type 3 triggers a reload, which runs on the UI
                // thread as a full sync.
                int type = (int) data;
                if (type == 3) {
                    AppLogger.log(Log.INFO, "FrgCollectionAudio", "eventNotify(): DOWNLOADED_COLLECTIONS: COLLECTION_AUDIOS");
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadItems(true);
                            adapter.notifyDataSetChanged();
                            updateEmptyState();
                        }
                    });
                }
                break;
            default:
                nextStage = 3;
                break;
        }
        return nextStage;
    }

    /**
     * Clears the playing row only when the player is not active, so a redraw during playback keeps
     * the row's progress; the adapter is redrawn either way.
     */
    private void resetPlaybackState() {
        if (!mediaActive) {
            stopProgressUpdates();
            adapter.clearPlayingPosition();
        }
        adapter.notifyDataSetChanged();
    }

    private void prependRecordedItem() {
        // Puts the map at index 0 of items; createRecordedItem has already added the item at index
        // 0 in CollectionController, so both lists stay aligned.
        adapter.notifyDataSetInvalidated();
        items.add(0, pendingItem);
        listView.smoothScrollToPosition(0);
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    /**
     * Builds an item from recordedFilePath, its base name, the current time and recordDuration,
     * then inserts it first in CollectionController; prependRecordedItem must follow so that items
     * matches.
     */
    private void createRecordedItem() {
        String path = recordedFilePath;
        String fileName = StoragePaths.getBaseName(path, false);
        long timestamp = TimeFormatter.currentTime();
        AudioCollectionItem item = new AudioCollectionItem(path, fileName, timestamp, recordDuration);
        CollectionController.getInstance().addAudio(0, item);
        pendingItem = new HashMap<String, Object>();
        pendingItem.put("KEY_DATA", item);
    }

    /**
     * Shows elapsed recording time on the panel label and stops the recorder when the time runs
     * out.
     */
    public class RecordCountDownTimer extends CountDownTimer {
        long totalMillis;

        public RecordCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.totalMillis = millisInFuture;
        }

        @Override
        public void onFinish() {
            // Runs only if Stop has not already ended the take; it does what the Stop branch of
            // onClick does and leaves the clip unsaved.
            if (recording) {
                setStopButtonState(false);
                setRecordingControlsEnabled(true);
                recordedFilePath = MediaUtils.getInstance().stopAudioRecording2();
                recording = false;
                recordingSaved = false;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            TextView timer = rootView.findViewById(R.id.tvRecordTimer);
            String time = TimeFormatter.formatDuration((int) (totalMillis - millisUntilFinished));
            // Elapsed time: 28000 ms left of 31000 gives 3000 ms, which is kept for the item that
            // will be saved.
            recordDuration = totalMillis - millisUntilFinished;
            timer.setText(time);
        }
    }

    /**
     * Completion and error both stop listening for media events; the next resumePlayback registers
     * again.
     */
    private void onMediaComplete() {
        unregisterRecordListener();
    }

    private void registerRecordListener() {
        EventManager.getInstance().getChannel(2).register(this, 1000);
    }

    private void unregisterRecordListener() {
        EventManager.getInstance().getChannel(2).unregister(this);
    }

    private void registerCollectionListener() {
        EventManager.getInstance().getChannel(8).register(this, 1000);
    }

    private void unregisterCollectionListener() {
        EventManager.getInstance().getChannel(8).unregister(this);
    }

    /**
     * Flips playing after calling the player, so callers read the new state at once; for example,
     * ivPlayPauseBtn sets its button from it.
     */
    private void togglePlayback() {
        if (playing) {
            pausePlayback();
            playing = false;
        } else {
            resumePlayback();
            playing = true;
        }
    }

    private boolean isPlaybackActive() {
        return mediaActive || playing;
    }

    // Method to resume playback
    public void resumePlayback() {
        // Listens for media events before calling play, so events from this play reach
        // eventNotify.
        registerRecordListener();
        MediaPlayerComponent.getInstance().play(recordedFilePath);
    }

    // Method to pause playback
    public void pausePlayback() {
        MediaPlayerComponent.getInstance().pause();
    }

    // Method to stop playback
    public void stopPlayback() {
        // Clears both flags so that isPlaybackActive reads false afterwards.
        unregisterRecordListener();
        MediaPlayerComponent.getInstance().stop();
        playing = false;
        mediaActive = false;
    }

    private void startProgressUpdates() {
        // The null check keeps a second call from starting a second loop.
        if (progressHandler == null) {
            progressHandler = new Handler(Looper.getMainLooper());
            progressHandler.post(progressRunnable);
        }
    }

    // Method to update progress of the currently playing item
    public void updateProgress() {
        // Only a visible row is updated, and getChildAt takes an offset from the first visible
        // row: first visible 4 and playing 6 reads child 2. With playingPosition at -1, nothing is
        // updated.
        int firstPosition = listView.getFirstVisiblePosition();
        int lastPosition = listView.getLastVisiblePosition();
        int position = adapter.playingPosition;
        if (position >= firstPosition && position <= lastPosition) {
            View view = listView.getChildAt(position - firstPosition);
            ProgressBar progressBar = view.findViewById(R.id.pbPlayingAudio);
            TextView elapsedView = view.findViewById(R.id.tvAudioTimeElapsed);
            int duration = MediaPlayerComponent.getInstance().getDuration();
            if (duration != 0) {
                int currentPos = MediaPlayerComponent.getInstance().getCurrentPosition();
                int progress = (currentPos * 100) / duration;
                if (progress > 0) {
                    progressBar.setProgress(progress);
                    String elapsedTime = TimeFormatter.formatDuration(currentPos);
                    elapsedView.setText(elapsedTime);
                }
            } else {
                // A zero duration fills the bar.
                progressBar.setProgress(100);
            }
        }
    }

    private void stopProgressUpdates() {
        if (progressHandler != null) {
            progressHandler.removeCallbacks(progressRunnable);
            progressHandler = null;
        }
    }

    /**
     * A back press during a take throws it away; after a stop it asks whether to save or discard.
     * In selection mode it only leaves that mode, and true means the press was handled.
     */
    @Override
    public boolean intercept() {
        // Check if we're in recording mode
        if (recordingMode && recordingLayout != null) {
            if (recording) {
                discardRecording();
            } else {
                if (playing) {
                    setPlayPauseSelected(false);
                    stopPlayback();
                    showDiscardDialog();
                } else {
                    showDiscardDialog();
                }
            }
            return true;
        }

        // Check if we're in selection mode
        if (selectionMode && optionMenuLayout != null) {
            setSelectionMode(false);
            listView.requestLayout();
            return true;
        }

        // Not handled, allow default backpress handling
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handleLeave();
    }

    @Override
    public void onStop() {
        super.onStop();
        handleLeave();
    }

    /**
     * Called from both onStop and onDestroy. The first call clears the flags, so the second finds
     * nothing to undo; a stopped but unsaved clip is deleted with a toast.
     */
    private void handleLeave() {
        if (recordingMode && recordingLayout != null) {
            if (!recording) {
                if (playing) {
                    setPlayPauseSelected(false);
                    stopPlayback();
                }
                setRecordingMode(false);
                stopButton.setEnabled(true);
                FileUtils.deleteFile(recordedFilePath);
                recordedFilePath = null;
                UiUtils.showShortToast(getString(R.string.dlg_msg_audio_recorded_discarded));
            } else {
                discardRecording();
            }
        }
        if (isPlaybackActive()) {
            stopPlayback();
            resetPlaybackState();
        }
    }

    private void discardRecording() {
        cancelRecordTimer();
        // The recorder is stopped first because the clip's path is only known from
        // stopAudioRecording2; that file is then deleted.
        recordedFilePath = MediaUtils.getInstance().stopAudioRecording2();
        FileUtils.deleteFile(recordedFilePath);
        recordedFilePath = null;
        recording = false;
        setRecordingMode(false);
        UiUtils.showShortToast(getString(R.string.dlg_msg_audio_recorded_discarded));
    }
}
