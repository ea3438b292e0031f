/*
 * Shows one tab of public video chat sessions, either active or completed depending on a boolean
 * argument, in a RecyclerView fed live by a FirebaseUI Firestore adapter. onStart builds a fresh
 * adapter from the controller's query and starts listening, and onStop stops it. Data changes are
 * debounced by 400 ms before the fragment updates the swipe state, the empty view, the host's
 * progress dialog and a one-second timer. For active lists with items, that timer rebinds only the
 * time labels. The host activity must be ScrPublicVideoChats, and the fragment shares its static
 * isNavigating flag to skip list updates while leaving the screen.
 */
package com.dordavia.sling.ui.livechat.publicvideochat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordavia.sling.controller.PublicVideoChatController;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.livechat.publicvideochat.PublicVideoChat;
import com.dordavia.sling.ui.BaseFragment;
import com.dordavia.sling.ui.ChatMessageViewHolder;
import com.dordavia.sling.ui.ScrSettings;
import com.dordavia.sling.ui.utils.FontLoader;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.UiUtils;
import com.firebase.ui.common.ChangeEventType;
import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.firebase.ui.firestore.SnapshotParser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FrgPublicVideoChats extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Argument key read in onCreate; when there are no arguments isActive stays false, so the
     * fragment lists completed chats.
     */
    public static String activeExtraKey = "EXTRA_IS_ACTIVE";

    private static String TAG = "FrgPublicVideoChats";

    private FirestoreRecyclerAdapter chatAdapter;
    private TextView emptyText;
    private ImageView doneIcon;
    private RecyclerView chatList;
    SwipeRefreshLayout swipeRefresh;

    private View rootView;
    private Timer refreshTimer;
    private RefreshTask refreshTask;
    /**
     * Item count seen at the last debounced refresh; onStart uses it to decide whether to restart
     * the timer before fresh data arrives.
     */
    private int activeCount;
    private boolean isActive;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        if (extras != null) {
            isActive = extras.getBoolean(activeExtraKey);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs one second later, only while this tab is still visible to the user and an activity
        // is attached. The active list records 0 and the completed list 1, matching the tab order in
        // ScrPublicVideoChats.setupTabs. The cast assumes that screen hosts this fragment.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                if (activity != null && getUserVisibleHint()) {
                    ((ScrPublicVideoChats) activity).setPresence(!isActive ? 1 : 0);
                }
            }
        }, 1000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_live_chats, container, false);
        bindViews();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Returning to this screen clears the flag that a row click or settings redirect set, so
        // data updates are handled again.
        ScrPublicVideoChats.isNavigating = false;
        // Each start builds a new adapter, so the one stopped in onStop is discarded; on the first
        // start activeCount is 0, so the timer waits for the first data callback.
        setupList();
        chatAdapter.startListening();
        updateRefreshTimer((isActive && activeCount > 0));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping both the listener and the timer keeps Firestore callbacks and timer ticks from
        // touching views while the fragment is stopped.
        chatAdapter.stopListening();
        updateRefreshTimer(false);
    }

    private void bindViews() {
        swipeRefresh = rootView.findViewById(R.id.srlLiveChat);
        swipeRefresh.setOnRefreshListener(this);
        chatList = rootView.findViewById(R.id.rvChats);
        emptyText = rootView.findViewById(R.id.tvEmptyList);
        emptyText.setText(R.string.msg_no_video_sessions);
        doneIcon = rootView.findViewById(R.id.ivAllDone);
        chatList.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    private void setupList() {
        chatAdapter = createListAdapter();
        ((ScrPublicVideoChats) getActivity()).setupDrawer();
        chatList.setAdapter(chatAdapter);
        ((SimpleItemAnimator) chatList.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    public void reloadList() {
        // The old adapter stops listening before it is replaced, so it cannot keep pushing rows
        // into the list.
        chatAdapter.stopListening();
        chatAdapter = createListAdapter();
        chatList.setAdapter(chatAdapter);
        chatAdapter.startListening();
        chatAdapter.notifyDataSetChanged();
    }

    private void showEmptyState(boolean show) {
        UiUtils.setVisibleOrGone(chatList, !show);
        UiUtils.setVisibleOrGone(emptyText, show);
        // The done icon is hidden in both the empty and the filled state.
        UiUtils.setVisibleOrGone(doneIcon, false);
    }

    public Query buildQuery() {
        // The controller is asked for completed chats when this is not the active tab, hence the
        // negation.
        return PublicVideoChatController.getInstance().queryChatList(!isActive);
    }

    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        // Disabling the swipe blocks a second pull while the reload runs; onError or the debounced
        // refresh enables it again.
        swipeRefresh.setEnabled(false);
        reloadList();
    }

    private PublicVideoChatsListAdapter createListAdapter() {
        Query query = buildQuery();
        FirestoreRecyclerOptions<PublicVideoChat> response = new FirestoreRecyclerOptions.Builder<PublicVideoChat>()
                .setQuery(query, new SnapshotParser<PublicVideoChat>() {
                    @NonNull
                    @Override
                    public PublicVideoChat parseSnapshot(@NonNull DocumentSnapshot snapshot) {
                        PublicVideoChat chat = snapshot.toObject(PublicVideoChat.class);
                        // toObject fills the fields from the document data; the id comes from the
                        // snapshot and is set separately.
                        chat.setId(snapshot.getId());
                        return chat;
                    }
                })
                .build();
        return new PublicVideoChatsListAdapter(response);
    }

    class PublicVideoChatsListAdapter extends FirestoreRecyclerAdapter<PublicVideoChat, ChatMessageViewHolder> {
        public PublicVideoChatsListAdapter(FirestoreRecyclerOptions<PublicVideoChat> options) {
            super(options);
        }

        @Override
        public void onError(@NonNull FirebaseFirestoreException e) {
            super.onError(e);
            // On a query error the swipe control is restored and the host's progress dialog
            // dismissed, because the debounced refresh will not run for this failure.
            swipeRefresh.setRefreshing(false);
            swipeRefresh.setEnabled(true);
            ((ScrPublicVideoChats) getActivity()).setupToolbar();
            UiUtils.showResToast(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
        }

        @NonNull
        @Override
        public ChatMessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
            return newViewHolder(parent, i);
        }

        @NonNull
        public ChatMessageViewHolder newViewHolder(@NonNull ViewGroup parent, int i) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.frg_public_video_chats_list_item, parent, false);
            return new ChatMessageViewHolder(view);
        }

        @Override
        public void onChildChanged(@NonNull ChangeEventType type, @NonNull DocumentSnapshot snapshot, int newIndex, int oldIndex) {
            super.onChildChanged(type, snapshot, newIndex, oldIndex);
        }

        @Override
        public void onDataChanged() {
            super.onDataChanged();
            // While the screen is navigating away, the list refresh is skipped so the toolbar and
            // progress dialog are left alone.
            if (ScrPublicVideoChats.isNavigating) {
                return;
            }
            // Debounce: every change cancels the pending run, so changes at 0, 100 and 200 ms lead
            // to a single refresh at 600 ms.
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 400);
        }

        Handler handler = new Handler();

        Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
                swipeRefresh.setEnabled(true);

                // Example: the active tab with 3 items starts or keeps the timer, and an empty
                // result shows the empty text and stops the timer.
                activeCount = getItemCount();
                boolean noChats = activeCount < 1;
                showEmptyState(noChats);
                updateRefreshTimer(isActive && !noChats);

                FragmentActivity activity = getActivity();
                if (activity != null) {
                    ((ScrPublicVideoChats) activity).setupToolbar();
                }
            }
        };

        @Override
        protected void onBindViewHolder(@NonNull ChatMessageViewHolder viewHolder, int position,
                         @NonNull final PublicVideoChat chat) {
            // Binding stops once the fragment is detached, because every label below needs the
            // activity as a Context.
            if (getActivity() == null) {
                return;
            }
            viewHolder.messageText.setText(chat.getTitle());
            viewHolder.statusText.setText(PublicVideoChatController.getInstance()
                    .getChatStatusLabel(getActivity(), chat.getStatus()));
            // Active chats get the primary color and a medium font, and all others get grey and
            // the regular font.
            viewHolder.statusText.setTextColor(
                    chat.isActiveChat()
                            ? ContextCompat.getColor(getActivity(), R.color.primary)
                            : ContextCompat.getColor(getActivity(), R.color.grey_4)
            );

            String typeFaceName = chat.isActiveChat()
                    ? "fonts/Roboto-Medium.ttf"
                    : "fonts/Roboto-Regular.ttf";

            viewHolder.statusText.setTypeface(FontLoader.getTypeface(getActivity().getAssets(), typeFaceName));
            viewHolder.dateTime.setText(PublicVideoChatController.getInstance()
                    .getChatTimeLabel(getActivity(), chat));
            viewHolder.chatLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A user with an incomplete mandatory profile is sent to settings in strict
                    // edit mode, the host is finished, and navigation is flagged so pending
                    // refreshes are skipped.
                    if (!UserSession.getInstance().getCurrentUser().isMandatoryProfileCompleted()) {
                        Intent intent = new Intent(getActivity(), ScrSettings.class);
                        intent.putExtra("EXTRA_EDIT_PROFILE_STRICT", true);
                        FrgPublicVideoChats.this.startActivity(intent);
                        getActivity().finish();
                        ScrPublicVideoChats.isNavigating = true;
                        return;
                    }

                    if (!NetworkUtils.isNetworkAvailable()) {
                        UiUtils.showResToast(R.string.msg_not_connected_to_internet, Toast.LENGTH_SHORT);
                        return;
                    }

                    // Set before opening the chat so list changes arriving during the transition
                    // do not update this screen.
                    ScrPublicVideoChats.isNavigating = true;
                    PublicVideoChatController.getInstance().openChat(chat, getContext());
                }
            });
        }

        public void onBindViewHolder(@NonNull ChatMessageViewHolder viewHolder, int position, @NonNull List<Object> payloads) {
            // An empty payload means a full bind. Only the first payload is checked, and any
            // payload other than the time payload leaves the row untouched.
            if (payloads.isEmpty()) {
                super.onBindViewHolder(viewHolder, position, payloads);
                return;
            }

            if (!payloads.get(0).equals("PAYLOAD_CHAT_ITEM_CHANGE_TIME")) {
                return;
            }

            if (getActivity() == null) {
                return;
            }

            PublicVideoChat chat = getItem(position);
            viewHolder.dateTime.setText(PublicVideoChatController.getInstance()
                    .getChatTimeLabel(getActivity(), chat));
        }

    }

    private void updateRefreshTimer(boolean shouldStart) {
        if (shouldStart) {
            // A timer is created only when none exists, so repeated calls from data refreshes
            // never stack timers.
            if (refreshTimer == null || refreshTask == null) {
                startRefreshTimer();
            }
        } else {
            stopRefreshTimer();
        }
    }

    private void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
            // refreshTask is non-null whenever refreshTimer is, because startRefreshTimer sets
            // both and this method clears both.
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    private void startRefreshTimer() {
        refreshTimer = new Timer();
        refreshTask = new RefreshTask();
        // The first tick runs at once, and later ticks follow every 1000 ms.
        refreshTimer.schedule(refreshTask, 0, 1000);
    }

    public class RefreshTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's own thread, so it checks the activity and adapter before posting
            // work.
            if (!isActivityAlive() || chatAdapter == null) {
                return;
            }

            // Adapter notifications must happen on the main thread, so each tick is posted there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int size = chatAdapter.getItemCount();
                    if (size > 0) {
                        chatAdapter.notifyItemRangeChanged(0, size, "PAYLOAD_CHAT_ITEM_CHANGE_TIME");
                    }
                }
            });
        }
    }
}
