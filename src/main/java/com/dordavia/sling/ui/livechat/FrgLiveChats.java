/*
 * Shows one tab of live chats as a list fed live by a Firestore query, with pull-to-refresh, a
 * saved sort order and an empty state. onStart() builds the query and adapter, then starts the
 * adapter's listener and a 60-second timer that rebinds rows; onStop() stops both, so they run
 * only while the fragment is started. A pull or toggleSortOrder() rebuilds the adapter with a
 * fresh query. The adapter's debounced onDataChanged() then ends the spinner, shows or hides the
 * empty view and updates the host's toolbar and unanswered count. The query, labels and timestamps
 * depend on the EXTRA_IS_UNANSWERED argument and the static LiveChatController.filterEnabled flag.
 * The static ScrLiveChats.isNavigatingAway flag, set when a row opens another screen, stops list
 * changes from reaching the UI.
 */
package com.dordavia.sling.ui.livechat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.livechat.ChatListQueryParams;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.model.viewmodel.livechat.LiveChatsViewHolder;
import com.dordavia.sling.ui.BaseFragment;
import com.dordavia.sling.ui.ScrSettings;
import com.dordavia.sling.ui.utils.FontLoader;
import com.dordavia.sling.ui.utils.TextHighlighter;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.firebase.ui.common.ChangeEventType;
import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.firebase.ui.firestore.SnapshotParser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;

import java.util.Timer;
import java.util.TimerTask;

public class FrgLiveChats extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Argument key read in onCreate(); true gives the unanswered tab, while false or a missing
     * bundle gives the other tab, and the value also decides which saved sort key is used.
     */
    public static String EXTRA_IS_UNANSWERED = "EXTRA_IS_UNANSWERED";
    private static String TAG = "FrgLiveChats";

    private View rootView;
    private ImageView allDoneImage;
    private RecyclerView recyclerView;
    private TextView emptyText;

    private FirestoreRecyclerAdapter adapter;
    /**
     * Set only from the arguments in onCreate(); it selects the query filter, title colour,
     * timestamp field, empty text, sort key and whether the all-done image can appear.
     */
    private boolean filterUnanswered;
    /**
     * When true, buildQuery() uses the alternative controller queries instead of the parameterised
     * query or the all-chats query.
     */
    private boolean useAltQuery;

    // Periodic refresh timer
    private Timer refreshTimer;
    /**
     * Created together in startRefreshTimer() and cleared together in stopRefreshTimer(), which
     * treats a null refreshTimer as nothing running.
     */
    private RefreshTimerTask refreshTask;

    /**
     * Sort direction for the current tab: loaded in onCreate() from the getSortKey() setting,
     * flipped and saved by toggleSortOrder(), and passed to buildQuery() every time an adapter is
     * created. When false, onChildChanged() keeps the list pinned to the top.
     */
    private boolean ascending;
    /**
     * Count recorded by refreshRunnable after each settled change; it drives the empty state and
     * the host's unanswered count.
     */
    private int itemCount;

    SwipeRefreshLayout swipeRefresh;

    /**
     * Binds LiveChat documents to rows; limitMode, set by createAdapter() when the premium filter
     * is inactive, allows the 50-chat limit warning on the last row.
     */
    class LiveChatsListAdapter extends FirestoreRecyclerAdapter<LiveChat, LiveChatsViewHolder> {
        /**
         * Created with the adapter on the UI thread (from onStart() or onRefresh()), so
         * refreshRunnable runs on the UI thread and may touch views.
         */
        Handler handler = new Handler();
        /**
         * Runs 400 ms after onDataChanged() and re-enables swipe, which onRefresh() disables. The unanswered count is
         * pushed to the host only on the unanswered tab, with both filters on.
         */
        Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
                swipeRefresh.setEnabled(true);

                itemCount = getItemCount();
                updateEmptyState(itemCount < 1);

                FragmentActivity activity = FrgLiveChats.this.getActivity();
                if (activity != null) {
                    ScrLiveChats scrLiveChats = (ScrLiveChats)activity;
                    scrLiveChats.setupToolbar();
                    if (LiveChatController.isPremiumFilterActive() && filterUnanswered && LiveChatController.filterEnabled) {
                        scrLiveChats.updateUnansweredCount(itemCount);
                    }
                }
            }
        };
        boolean limitMode;

        public LiveChatsListAdapter(FirestoreRecyclerOptions<LiveChat> options, boolean limitMode) {
            super(options);
            this.limitMode = limitMode;
        }

        @Override
        public void onError(FirebaseFirestoreException e) {
            // Ends the spinner and re-enables swipe here because refreshRunnable, which normally
            // does this, is scheduled only from onDataChanged().
            super.onError(e);
            swipeRefresh.setRefreshing(false);
            swipeRefresh.setEnabled(true);
            ((ScrLiveChats) FrgLiveChats.this.getActivity()).setupToolbar();
            UiUtils.showResToast(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
        }

        @Override
        public LiveChatsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.frg_live_chats_list_item, parent, false);
            LiveChatsViewHolder liveChatsViewHolder = new LiveChatsViewHolder(v);
            return liveChatsViewHolder;
        }

        @Override
        public void onChildChanged(ChangeEventType type, DocumentSnapshot snapshot, int newIndex, int oldIndex) {
            super.onChildChanged(type, snapshot, newIndex, oldIndex);


            // In descending order new chats can arrive at index 0; when the user is already at the
            // top, scrolling to 0 keeps the new row in view instead of leaving it just above the
            // viewport.
            if (!ascending) {
                // handle scrolling of reverse list
                final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                final int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                if (firstVisibleItem == 0) {
                    recyclerView.getLayoutManager().scrollToPosition(0);
                }
            }

            // handle change in visibility of tutor sort order
            int itemCount = getItemCount();
            // Only these positions depend on their index when bound: the sort label is on position
            // 0, and the limit warning is on the last position. With 5 items in limit mode, notifyItemChanged(0),
            // notifyItemChanged(1) and notifyItemChanged(4) are called.
            if ((type == ChangeEventType.ADDED || type == ChangeEventType.REMOVED) && itemCount > 0) {
                notifyItemChanged(0);
                if (itemCount > 1) {
                    notifyItemChanged(1);

                    if (limitMode && itemCount > 2) {
                        notifyItemChanged(itemCount - 1);
                    }
                }
            }
        }

        @Override
        public void onDataChanged() {
            super.onDataChanged();
            // Once a row has opened another screen, later snapshot changes schedule no UI update;
            // onStart() clears the flag when the fragment starts again.
            if (ScrLiveChats.isNavigatingAway) {
                return;
            }

            // Removing the pending run first makes a burst of onDataChanged() calls within 400 ms end in a
            // single run of refreshRunnable.
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 400);
        }

        @Override
        protected void onBindViewHolder(final LiveChatsViewHolder chatsViewHolder, int position, final LiveChat chat) {
            // Resources and context used below need the host activity, so a row bound while
            // detached is left unchanged.
            if (FrgLiveChats.this.getActivity() == null) {
                return;
            }

            // Titles are black on the unanswered tab with filtering on, and grey in every other
            // case.
            int startContentColor = LiveChatController.filterEnabled && filterUnanswered ? R.color.black : R.color.grey_4;

            chatsViewHolder.tvText.setText(LiveChatController.getInstance().getChatTitle(chat));
            chatsViewHolder.tvText.setTextColor(FrgLiveChats.this.getResources().getColor(startContentColor));

            // The unanswered tab uses getLlumts() and the others getLemts(); a value below 1 falls
            // back to getLmts(), and if that is not positive either the time view is hidden. For
            // example, 0 then 1700 shows a relative time built from 1700.
            long timestamp = filterUnanswered ? chat.getLlumts() : chat.getLemts();

            // fall back to the other timestamp when this one is not set
            if (timestamp < 1) {
                timestamp = chat.getLmts();
            }

            if (timestamp > 0) {
                chatsViewHolder.tvDateTime.setVisibility(View.VISIBLE);
                chatsViewHolder.tvDateTime.setText(LiveChatController.getInstance().formatRelativeTime(FrgLiveChats.this.getContext(), timestamp, LiveChatController.filterEnabled));
            }
            else {
                chatsViewHolder.tvDateTime.setVisibility(View.GONE);
            }

            UiUtils.setVisibleOrGone(chatsViewHolder.ivPremium, chat.isPremium());

            // The row line reads as the display name, then ": ", then the last message text, for
            // example "name: hi".
            String messagePreview = ": " + chat.getLmt();
            chatsViewHolder.tvUserName.setText(LiveChatController.getInstance().getChatDisplayName(FrgLiveChats.this.getActivity(), chat) + messagePreview);

            chatsViewHolder.rlChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An incomplete mandatory profile takes priority over opening any chat. The
                    // host is finished and isNavigatingAway is set, so onDataChanged() stops scheduling
                    // refreshes.
                    if (!UserSession.getInstance().getCurrentUser().isMandatoryProfileCompleted()) {
                        Intent intent = new Intent(FrgLiveChats.this.getActivity(), ScrSettings.class);
                        intent.putExtra("EXTRA_EDIT_PROFILE_STRICT", true);
                        FrgLiveChats.this.startActivity(intent);

                        FrgLiveChats.this.getActivity().finish();

                        ScrLiveChats.isNavigatingAway = true;
                    }
                    else {
                        if (chat.getStatus() == 3) {
                            // chat is closed already
                            UiUtils.showToast(FrgLiveChats.this.getString(R.string.msg_chat_already_closed), Toast.LENGTH_SHORT);
                        }
                        else if (NetworkUtils.isNetworkAvailable()) {
                            LiveChatController.getInstance().openChat(chat, FrgLiveChats.this.getActivity());
                            ScrLiveChats.isNavigatingAway = true; // mark conversation as moved
                        } else {
                            UiUtils.showResToast(R.string.msg_not_connected_to_internet, Toast.LENGTH_SHORT);
                        }
                    }
                }
            });

            String tutorStatus = LiveChatController.getInstance().getTutorStatusText(FrgLiveChats.this.getContext(), chat);
            // With filtering on and a non-empty tutor status, the status replaces the user-name
            // line and the text before its first space is set in Roboto-Medium.
            if (!StringUtils.isNullOrEmpty(tutorStatus) && LiveChatController.filterEnabled) {
                chatsViewHolder.tvUserName.setVisibility(View.GONE);

                chatsViewHolder.rlActiveChatContainer.setVisibility(View.VISIBLE);
                chatsViewHolder.tvActiveTutors.setText(tutorStatus);
                TextHighlighter textHighlighter = new TextHighlighter(FrgLiveChats.this.getActivity());
                textHighlighter.applyFont(chatsViewHolder.tvActiveTutors, 0,
                        tutorStatus.indexOf(" "),
                        "fonts/Roboto-Medium.ttf");
            }
            else {
                chatsViewHolder.rlActiveChatContainer.setVisibility(View.GONE);
                chatsViewHolder.tvUserName.setVisibility(View.VISIBLE);
            }

            // Detect if it's the first or last chat in the list
            boolean isFirstItem = position == 0;
            boolean isLastItem = position == getItemCount() - 1;
            // Views are recycled, so the sort label is hidden on every bind and shown again only
            // for position 0 on the filtered unanswered tab; otherwise a reused row would keep a
            // stale label.
            UiUtils.setVisibleOrGone(chatsViewHolder.tvSortOrder, false);

            // Show the sort order toggle only when we are in unanswered mode
            if (LiveChatController.filterEnabled && filterUnanswered && isFirstItem) {
                UiUtils.setVisibleOrGone(chatsViewHolder.tvSortOrder, true);
                chatsViewHolder.tvSortOrder.setText(ascending ? R.string.lbl_chat_sort_order_asc : R.string.lbl_chat_sort_order_desc);
                Typeface localTypeface = FontLoader.getTypeface(FrgLiveChats.this.getContext().getAssets(), "fonts/Roboto-Regular.ttf");
                chatsViewHolder.tvSortOrder.setTypeface(localTypeface);
            }

            // Show the limit warning on the last item once the list reaches the 50 item limit
            boolean limitReached = position >= 49;
            boolean showLastWarning = limitMode && limitReached && isLastItem;

            // closed chats get their own warning text
            if (showLastWarning && !LiveChatController.filterEnabled) {
                chatsViewHolder.tvLimitDesc.setText(FrgLiveChats.this.getString(R.string.msg_limited_chat_list_closed_chats));
            }

            // Set on every bind, so a recycled row that once showed the warning hides it again.
            UiUtils.setVisibleOrGone(chatsViewHolder.llLimitDesc, showLastWarning);
        }
    }

    /**
     * Runs on the Timer thread, so notifyDataSetChanged() is posted to the UI thread. Nothing happens without an
     * adapter or host activity.
     */
    public class RefreshTimerTask extends TimerTask{
        @Override
        public void run() {
            if (adapter != null) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Rebinding every row recomputes the relative times in
                            // onBindViewHolder(), so they stay current even when no document
                            // changes.
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, filterUnanswered and ascending keep their default of false.
        Bundle bundle = getArguments();
        if (bundle != null) {
            filterUnanswered = bundle.getBoolean(EXTRA_IS_UNANSWERED);

            // sync the ascending settings
            String key = getSortKey();
            // A saved value wins; otherwise parseAscending() supplies the default, which is
            // ascending only for the unanswered key.
            ascending = SettingsManager.getInstance().getBoolean(key, parseAscending(key));
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The check runs a second later and rereads getUserVisibleHint(), so only a tab still
        // visible then sets presence: 1 on the answered or closed tab and 0 on the unanswered tab.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                if (activity != null && getUserVisibleHint()) {
                    ((ScrLiveChats) activity).setPresence(!filterUnanswered ? 1 : 0);
                }
            }
        }, 1000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Initiate view
        rootView = inflater.inflate(R.layout.frg_live_chats, container, false);
        initViews();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Cleared before the adapter starts so onDataChanged() updates the UI again after returning from
        // another screen.
        ScrLiveChats.isNavigatingAway = false;

        // A new adapter and query are built on every start, so a sort or filter change made while
        // stopped takes effect.
        setupAdapter();
        adapter.startListening();

        startRefreshTimer();
    }

    @Override
    public void onStop() {
        super.onStop();

        // adapter is assigned in onStart(), which runs before onStop() in the fragment lifecycle.
        adapter.stopListening();

        // Cancelling the timer keeps its thread from posting notifyDataSetChanged() while the
        // fragment is stopped.
        stopRefreshTimer();
    }

    private void initViews() {
        swipeRefresh = rootView.findViewById(R.id.srlLiveChat);
        swipeRefresh.setOnRefreshListener(this);

        recyclerView = rootView.findViewById(R.id.rvChats);
        emptyText = rootView.findViewById(R.id.tvEmptyList);

        // The empty text is chosen once when the view is created; a later change of
        // LiveChatController.filterEnabled does not update it until the view is recreated.
        emptyText.setText(LiveChatController.filterEnabled ?
                (filterUnanswered ? R.string.msg_empty_unanswered_live_chats : R.string.msg_empty_answered_live_chats) :
                (R.string.msg_empty_closed_live_chats));

        allDoneImage = rootView.findViewById(R.id.ivAllDone);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    private void setupAdapter() {
        // The host's drawer is set up again on each adapter setup, which happens on every
        // onStart().
        adapter = createAdapter();
        ((ScrLiveChats) getActivity()).setupDrawer();

        // set to the recycler view
        recyclerView.setAdapter(adapter);

        // Disable change animations on the items to prevent UI glitches
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    /**
     * The old listener is stopped before the adapter is replaced so it no longer feeds the list;
     * the new adapter reruns buildQuery() with the current ascending value.
     */
    public void refreshList() {
        adapter.stopListening();
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
        adapter.startListening();
        adapter.notifyDataSetChanged();
    }

    private void updateEmptyState(boolean isEmpty) {
        // Toggle show/hide elements depending on the 'isEmpty' flag
        UiUtils.setVisibleOrGone(recyclerView, !isEmpty);
        UiUtils.setVisibleOrGone(emptyText, isEmpty);
        // The all-done image appears only for an empty unanswered tab; other tabs show just the
        // empty text.
        UiUtils.setVisibleOrGone(allDoneImage, isEmpty && filterUnanswered);
    }

    public Query buildQuery(boolean ascending) {
        Query query;

        if (LiveChatController.filterEnabled) {
            // With filtering on, the parameterised query is limited to 50 chats and filtered by
            // unanswered state, the premium filter and an app id of 11 or 2 chosen by
            // isUtterProChatsActive().
            ChatListQueryParams queryParams = new ChatListQueryParams.ChatListQueryParamsBuilder()
                    .setIsAscending(ascending)
                    .setIsFilerUnanswered(filterUnanswered)
                    .setIsFilterPremium(LiveChatController.isPremiumFilterEnabled())
                    .setFilterAppId(LiveChatController.isUtterProChatsActive() ? 11 : 2)
                    .setLimit(50).build();
            query = useAltQuery ?
                    LiveChatController.getInstance().queryChats(filterUnanswered, ascending) :
                    LiveChatController.getInstance().queryChatList(queryParams);
        }
        else {
            query = useAltQuery ?
                    LiveChatController.getInstance().queryTutorChats() :
                    LiveChatController.getInstance().queryAllChats();
        }

        return query;
    }

    @Override
    public void onRefresh() {
        // Swipe stays disabled until refreshRunnable or onError() re-enables it, so a second pull
        // cannot rebuild the adapter while a load is pending.
        swipeRefresh.setRefreshing(true);
        swipeRefresh.setEnabled(false);
        refreshList();
    }

    private LiveChatsListAdapter createAdapter() {
        Query query = buildQuery(ascending);
        FirestoreRecyclerOptions<LiveChat> options = new FirestoreRecyclerOptions.Builder<LiveChat>()
                .setQuery(query, new SnapshotParser<LiveChat>() {
                    @Override
                    public LiveChat parseSnapshot(DocumentSnapshot snapshot) {
                        // The document id is not one of the mapped fields, so it is set from the
                        // snapshot; the chat then carries it into openChat().
                        LiveChat liveChat = snapshot.toObject(LiveChat.class);
                        liveChat.setId(snapshot.getId());
                        return liveChat;
                    }
                })
                .build();

        // the limit warning is only used when the premium filter is off
        return new LiveChatsListAdapter(options, !LiveChatController.isPremiumFilterActive());
    }

    private void stopRefreshTimer() {
        // Both timer and task are cancelled, and nulling them makes a repeated call do nothing.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    private void startRefreshTimer() {
        refreshTimer = new Timer();
        refreshTask = new RefreshTimerTask();
        // Runs once right away and then every 60000 ms; each onStart() creates a new Timer with
        // its own thread.
        refreshTimer.schedule(refreshTask, 0, 60000);
    }

    /**
     * Each tab keeps its own saved order while filtering is on; with filtering off, every tab
     * shares CLOSED_IS_ASCENDING.
     */
    private String getSortKey() {
        return LiveChatController.filterEnabled ?
                (filterUnanswered ? "UNANSWERED_IS_ASCENDING" : "ANSWERED_IS_ASCENDING") : "CLOSED_IS_ASCENDING";
    }

    public void toggleSortOrder() {
        // Does nothing before the views exist, since onRefresh() needs swipeRefresh and an
        // adapter.
        if (swipeRefresh != null) {
            boolean toggle = !ascending;

            // remember the user's sort order
            SettingsManager.getInstance().putBoolean(getSortKey(), toggle);
            ascending = toggle;

            // refresh the list so that it calculates the changes
            onRefresh();
        }
    }

    private boolean parseAscending(String key) {
        // An unknown key falls to the default branch and gives descending, like the answered and
        // closed keys.
        switch (key) {
            case "UNANSWERED_IS_ASCENDING":
                return true;

            default:
            case "ANSWERED_IS_ASCENDING":
            case "CLOSED_IS_ASCENDING":
                return false;
        }
    }
}
