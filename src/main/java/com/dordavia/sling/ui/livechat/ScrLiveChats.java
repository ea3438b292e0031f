/*
 * Hosts the live chat list, which cannot show any content until the live chat communication layer
 * reports itself initialized. On creation it either forwards to the public video chat screen or
 * waits for initialization behind a progress dialog, with a delayed retry dialog as fallback.
 * Success, whether immediate or reported by event 253, leads to showChatsContent, which builds one
 * or two FrgLiveChats pages kept in chatFragments and served by the inner ChatsPagerAdapter.
 * eventNotify then refreshes those pages, retitles the unanswered tab and drives the connectivity
 * snackbar and retry dialog. A bottom-sheet menu toggles the premium filter, which sets the
 * notification bar, the menu icon and the LiveChatController typing state.
 */
package com.dordavia.sling.ui.livechat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.framework.core.events.EventListener;
import com.framework.core.events.EventManager;
import com.dordavia.sling.communication.CommunicationController;
import com.dordavia.sling.communication.LiveChatCommunicationController;
import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.PublicVideoChatController;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.util.AppUpgradeManager;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.ConnectionState;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.dordavia.sling.ui.LoadingDialog;
import com.dordavia.sling.ui.NavigationActivity;
import com.dordavia.sling.ui.ScrSplash;
import com.dordavia.sling.ui.ServiceInvoker;
import com.dordavia.sling.ui.ConfirmationDialog;
import com.dordavia.sling.ui.livechat.publicvideochat.ScrPublicVideoChats;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * Screen listing live chats, split into unanswered and answered tabs when filtering is enabled.
 */
public class ScrLiveChats extends NavigationActivity implements EventListener,
        TabLayout.OnTabSelectedListener {
    /**
     * Created with the activity; its tabTitles list runs parallel to chatFragments, so index i in
     * both describes page i.
     */
    private final ChatsPagerAdapter pagerAdapter = new ChatsPagerAdapter(getSupportFragmentManager());
    private TabLayout mChatTabLayout;
    /**
     * Non-null from the first back press until the second press exits the screen.
     */
    private Toast backToast = null;
    /**
     * Used only to schedule and cancel connectivityCheckTask.
     */
    private Handler handler = new Handler();
    private ViewPager mChatViewPager;
    private LoadingDialog progressDialog;
    private View filterNotificationBar;
    private MenuItem filterMenuItem;
    /**
     * Page selected when setupTabs attaches the adapter; setPresence changes it, so a change takes
     * effect only if it arrives before setupTabs runs.
     */
    private int currentTabIndex = 0;
    public static boolean videoChatEnabled;
    public static boolean isNavigatingAway;


    /**
     * Chooses the retry dialog text from the current network state: the server-connectivity
     * message when a network is available, otherwise the no-internet variant. It is re-read each
     * time the dialog is shown so the text tracks the network.
     */
    private String setupProfileHeader() {
        int message = NetworkUtils.isNetworkAvailable() ? R.string.msg_chat_server_connectivity_error
                : R.string.msg_chat_server_connectivity_error_no_internet;
        return getString(message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before setContentView, so this instance builds no layout, tabs or dialogs once
        // it forwards to ScrPublicVideoChats.
        if (PublicVideoChatController.isPublicChatsActive() && LiveChatController.filterEnabled) {
            Intent publicSession = new Intent(this, ScrPublicVideoChats.class);
            publicSession.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(publicSession);
            finish();
            return;
        }
        // Registration on channel 8 lasts until onDestroy, so the events handled in eventNotify
        // keep arriving even while the screen is stopped; channel 15 is tied to onStart and onStop
        // instead.
        unsubscribeEvents();
        setContentView(R.layout.scr_live_chats);


        if (LiveChatController.filterEnabled) {
            int titleResId = LiveChatController.isUtterProChatsActive() ? R.string.nav_menu_utterpro_active_chats : R.string.nav_menu_utter_active_chats;
            setToolbarTitle(getString(titleResId));
        } else {
            setTitle(R.string.nav_menu_closed_chats);
        }

        // Built once and reused; onClick treats a positive button tagged 404 as this dialog's
        // retry.
        connectivityDialog = new ConfirmationDialog(this, 404, setupProfileHeader(), getString(R.string.dlg_btn_retry), false, this);

        // Three starting states: already initialized shows content at once; a network but no
        // initialization shows progress and arms a 10000 ms timer that shows the retry dialog
        // unless showChatsContent cancels it first; no network shows the retry dialog straight
        // away.
        if (LiveChatCommunicationController.getInstance().isInitialized()) {
            showChatsContent();
        } else if (NetworkUtils.isNetworkAvailable()) {
            // Removing before posting keeps at most one pending check.
            handler.removeCallbacks(connectivityCheckTask);
            handler.postDelayed(connectivityCheckTask, 10000);
            progressDialog = UiUtils.showProgressDialog(this, null);
            showDialog(progressDialog);
        } else {
            connectivityDialog.setMessage(setupProfileHeader());
            showDialog(connectivityDialog);
        }


    }

    /**
     * Registers this activity on channel 8 with the value 1000; unregisterNotifications is its
     * counterpart.
     */
    private void unsubscribeEvents() {
        EventManager.getInstance().getChannel(8).register(this, 1000);
    }

    private void unregisterNotifications() {
        EventManager.getInstance().getChannel(8).unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Channel 15 events are received only while the screen is started; onStop removes the
        // registration.
        EventManager.getInstance().getChannel(15).register(this, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A mandatory upgrade signs out and restarts at the splash after 2000 ms, and the early
        // return skips the status and typing updates below. The blocked-user branch does not
        // return, so those updates still run.
        if (AppUpgradeManager.isUpgradeMandatory()) {
            new BackgroundHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    restartToSplash();
                }
            }, 2000);
            return;
        } else if (SettingsManager.getInstance().getBoolean("IS_USER_BLOCKED", false)) {
            new BackgroundHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleUserBlocked();
                }
            }, 2000);
        }

        // Brings the snackbar in line with the current connection state on every resume.
        updateConnectivityStatus(CommunicationController.getInstance().getConnectionState());
        // onPause calls startTyping unconditionally, so stopTyping applies only while this screen
        // is in front with the premium filter inactive.
        if (!LiveChatController.isPremiumFilterActive()) {
            LiveChatController.getInstance().stopTyping();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LiveChatController.getInstance().startTyping();
    }

    private void handleUserBlocked() {
        Bundle bundle = new Bundle();
        // The user name is read before signOut runs, and it is passed to the splash only when
        // non-blank.
        String userId = UserSession.getInstance().getUserName();
        if (StringUtils.isNotBlank(userId))
            bundle.putString("USER_ID", userId);
        bundle.putBoolean("IS_BLOCKED", true);
        LoginController.getInstance().signOut();
        // Clearing the flag stops later resumes from repeating the blocked flow.
        SettingsManager.getInstance().putBoolean("IS_USER_BLOCKED", false);
        ScrSplash.launch(this, bundle);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The filter item exists only when filtering is enabled; otherwise filterMenuItem stays
        // null, which updateFilterState checks.
        if (LiveChatController.filterEnabled) {
            filterMenuItem = menu.add(Menu.NONE, R.id.chats_list_filter_menu, Menu.NONE, "");
            filterMenuItem.setIcon(LiveChatController.isPremiumFilterActive() ? R.drawable.ic_menu_filter_on_v : R.drawable.ic_menu_filter_off_v);
            filterMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.chats_list_filter_menu) {
            showFilterMenu();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onStop() {
        super.onStop();

        EventManager.getInstance().getChannel(15).unregister(this);
    }


    private void restartToSplash() {
        LoginController.getInstance().signOut();
        Intent intent = new Intent(this, ScrSplash.class);
        Bundle extras = new Bundle();
        intent.putExtras(extras);
        // NEW_TASK with CLEAR_TASK empties the back stack, so after sign-out back cannot return to
        // this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Callable more than once, for example from a repeated event 253. Tabs are built only while
     * chatFragments is empty, so repeat calls never add duplicate pages.
     */
    private void showChatsContent() {
        handler.removeCallbacks(connectivityCheckTask);
        filterNotificationBar = findViewById(R.id.vFilterNotificationBar);
        if (!LiveChatController.isPremiumFilterActive()) {
            LiveChatController.getInstance().stopTyping();
        }
        updateFilterState();
        if (chatFragments.isEmpty()) {
            setupTabs();
        }
        if (progressDialog == null)
            progressDialog = UiUtils.showProgressDialog(this, null);
    }

    /**
     * With filtering, page 0 is unanswered and page 1 answered; without it there is a single
     * unanswered page and the tab strip is hidden.
     */
    private void setupTabs() {
        mChatViewPager = (ViewPager) findViewById(R.id.vpChats);
        mChatTabLayout = (TabLayout) findViewById(R.id.tlChats);
        mChatTabLayout.setupWithViewPager(mChatViewPager);

        Bundle bundle;
        if (LiveChatController.filterEnabled) {
            mChatTabLayout.setVisibility(View.VISIBLE);
            // Tabs need to be added based on filter enabled
            // Unanswered
            bundle = new Bundle();
            FrgLiveChats frgLiveChats = new FrgLiveChats();
            bundle.putBoolean(FrgLiveChats.EXTRA_IS_UNANSWERED, true);
            frgLiveChats.setArguments(bundle);
            pagerAdapter.addTab(frgLiveChats, getString(R.string.title_unanswered));

            // answered
            frgLiveChats = new FrgLiveChats();
            bundle = new Bundle();
            bundle.putBoolean(FrgLiveChats.EXTRA_IS_UNANSWERED, false);
            frgLiveChats.setArguments(bundle);
            pagerAdapter.addTab(frgLiveChats, getString(R.string.title_answered));
        } else {
            mChatTabLayout.setVisibility(View.GONE);
            // Just, unanswered
            bundle = new Bundle();
            FrgLiveChats frgLiveChats = new FrgLiveChats();
            bundle.putBoolean(FrgLiveChats.EXTRA_IS_UNANSWERED, true);
            frgLiveChats.setArguments(bundle);
            pagerAdapter.addTab(frgLiveChats, getString(R.string.title_unanswered));
        }

        // Attaching the adapter after setupWithViewPager makes TabLayout create one tab per page,
        // which the custom views below rely on.
        mChatViewPager.setAdapter(pagerAdapter);
        mChatViewPager.setCurrentItem(currentTabIndex);
        mChatTabLayout.addOnTabSelectedListener(this);

        // Custom tab views carry the title and sort order indicator
        if (LiveChatController.filterEnabled) {
            // Custom views carry the titles and are set only when the strip is visible, so with
            // filtering off tab 0 has no custom view.
            TabLayout.Tab tab = mChatTabLayout.getTabAt(0);
            tab.setCustomView(pagerAdapter.createTabView(0));

            tab = mChatTabLayout.getTabAt(1);
            tab.setCustomView(pagerAdapter.createTabView(1));
        }
    }

    public void setPresence(int presence) {
        currentTabIndex = presence;
    }

    /**
     * Example: a count of 3 formats title_unanswered_count with 3, while 0 or less restores the
     * plain title. The method returns silently when tab 0 or its custom view is missing.
     */
    public void updateUnansweredCount(int unansweredCount) {
        if (mChatTabLayout.getTabAt(0) == null) {
            return;
        }

        String title = unansweredCount > 0 ? String.format(getString(R.string.title_unanswered_count), unansweredCount) : getString(R.string.title_unanswered);
        View view = mChatTabLayout.getTabAt(0).getCustomView();
        if (view == null) {
            return;
        }
        TextView tvTabTitle = (TextView) view.findViewById(R.id.tvTabTitle);
        tvTabTitle.setText(title);
    }

    /**
     * Sort icon visibility is handled in onTabUnselected instead.
     */
    @Override
    public void onTabSelected(final TabLayout.Tab tab) {
    }

    /**
     * The sort icon on tab 0 shows only while tab 0 is selected. Moving from 0 to 1 unselects
     * position 0, which hides it; moving from 1 back to 0 unselects position 1, which shows it.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        ImageView ivSortOrder = (ImageView) mChatTabLayout.getTabAt(0).getCustomView().findViewById(R.id.ivSortOrder);
        UiUtils.setVisibleOrGone(ivSortOrder, tab.getPosition() != 0);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        final int position = tab.getPosition();
        // Only the unanswered tab sorts. The icon turns 0 to 180 degrees over 300 ms, and the sort
        // toggles after the same 300 ms so the list changes once the animation ends.
        if (position == 0) {
            UiUtils.createRotationAnimator((ImageView) mChatTabLayout.getTabAt(0).getCustomView().findViewById(R.id.ivSortOrder), 0f, 180f, 300).start();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((FrgLiveChats) ((ChatsPagerAdapter) mChatViewPager.getAdapter()).getItem(position)).toggleSortOrder();
                }
            }, 300);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to live video sessions when public chats are active, and to the matching
        // active chats screen when filtering is off. Otherwise it closes an open drawer or asks
        // for a second press to exit.
        if (PublicVideoChatController.isPublicChatsActive()) {
            onNavMenuItemSelected(findViewById(R.id.navLiveVideoSessions));
        } else if (!LiveChatController.filterEnabled) {
            // Go to active chats
            int navMenuId = LiveChatController.isUtterProChatsActive() ? R.id.navUtterProActiveChats : R.id.navUtterActiveChats;
            onNavMenuItemSelected(findViewById(navMenuId));
        } else {
            if (isDrawerOpen()) {
                closeDrawer();
            } else {
                // Exits only while the toast from the previous press is still shown, within
                // roughly its long duration; a later press shows it again.
                if (backToast != null && backToast.getView().isShown()) {
                    backToast.cancel();
                    backToast = null;
                    super.onBackPressed();
                } else {
                    if (backToast == null) {
                        backToast = Toast.makeText(this, R.string.msg_press_back_again_to_exit, Toast.LENGTH_LONG);
                    }
                    backToast.show();
                }
            }
        }
    }

    private Snackbar connectivitySnackbar;

    /**
     * Dismissing the old snackbar first keeps at most one attached to the root layout.
     */
    private void createConnectivitySnackbar() {
        if (connectivitySnackbar != null) {
            connectivitySnackbar.dismiss();
        }
        connectivitySnackbar = UiUtils.createSnackbar(this, findViewById(R.id.rlRootLayout));
    }

    /**
     * The snackbar is created lazily and updated for every state. A hidden snackbar stays hidden
     * for connected or reconnected states and is shown for any other. For connected states it is
     * dismissed 2500 ms later if still connected, and the field is cleared so the next call
     * creates a fresh one.
     */
    public void updateConnectivityStatus(ConnectionState connectionState) {
        if (connectivitySnackbar == null) {
            createConnectivitySnackbar();
        }
        UiUtils.updateSnackbarStatus(this, connectivitySnackbar, connectionState);
        if (!connectivitySnackbar.isShown()) {
            if (connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.RECONNECTED) {
                // If not visible, no need to show it
                return;
            }
            connectivitySnackbar.show();
        }
        if (connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.RECONNECTED) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Dismissal and clearing happen on the UI thread whichever looper the Handler
                    // belongs to.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (CommunicationController.getInstance().isConnected() && connectivitySnackbar != null) {
                                connectivitySnackbar.dismiss();
                                connectivitySnackbar = null;
                            }
                        }
                    });
                }
            }, 2500);
        }

    }

    /**
     * Every event id, handled or not, returns 2.
     */
    @Override
    public int eventNotify(int eventId, final Object data) {
        switch (eventId) {
            case 255:
                // Runs only when filtering is on and the premium filter inactive; filtering on is
                // the only case in which tab 0 has a custom view to retitle.
                if (!LiveChatController.isPremiumFilterActive() && LiveChatController.filterEnabled) {
                    updateUnansweredCount((Integer) data);
                }
                break;
            // Refreshes every page; FilterClickListener passes this same id to ServiceInvoker
            // after a filter change.
            case 254:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (FrgLiveChats chat : chatFragments) {
                            chat.refreshList();
                        }
                    }
                });
                break;
            // The payload is the Boolean initialization result. The progress dialog is dismissed
            // either way, then the content or the retry dialog with a fresh message is shown.
            case 253:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean isSuccess = (Boolean) data;
                        setupToolbar();
                        dismissDialog(connectivityDialog);
                        if (isSuccess) {
                            showChatsContent();
                        } else {
                            connectivityDialog.setMessage(setupProfileHeader());
                            showDialog(connectivityDialog);
                        }
                    }
                });
                break;
            // Connection state events update the snackbar. If the retry dialog is up and the state
            // is now connected, the dialog is swapped for progress and initialization restarts, as
            // the retry button does.
            case 36:
            case 37:
            case 70:
            case 74:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ConnectionState connectionState = (ConnectionState) data;
                        updateConnectivityStatus(connectionState);
                        if (connectivityDialog.isShowing() && (connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.RECONNECTED)) {
                            dismissDialog(connectivityDialog);
                            if (progressDialog == null)
                                progressDialog = UiUtils.showProgressDialog(ScrLiveChats.this, null);
                            showDialog(progressDialog);
                            LiveChatCommunicationController.getInstance().initialize();
                        }
                    }
                });
                break;
        }
        return 2;
    }

    /**
     * Only dismisses progressDialog; setupDrawer below is its counterpart and only shows it.
     */
    public void setupToolbar() {
        dismissDialog(progressDialog);
    }

    public void setupDrawer() {
        showDialog(progressDialog);
    }

    /**
     * Shared by the activity and ChatsPagerAdapter: list index equals page position, and getCount
     * reads its size.
     */
    private ArrayList<FrgLiveChats> chatFragments = new ArrayList<>();


    private class ChatsPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<String> tabTitles = new ArrayList<>();

        public ChatsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return chatFragments.get(position);
        }

        /**
         * Replaces the list entry with the fragment actually returned. After recreation
         * FragmentPagerAdapter reuses an existing fragment by tag instead of calling getItem, so
         * without this refreshList and toggleSortOrder would reach unattached instances.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            chatFragments.set(position, (FrgLiveChats) fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return chatFragments.size();
        }

        public void addTab(FrgLiveChats liveChatFragment, String title) {
            chatFragments.add(liveChatFragment);
            tabTitles.add(title);
        }

        /**
         * Inflated with the tab layout as parent for layout params but not attached to it. The
         * sort icon is visible only on tab 0.
         */
        public View createTabView(int tabIndex) {
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View customTab = inflater.inflate(R.layout.live_chats_tab, mChatTabLayout, false);
            TextView tvTab = (TextView) customTab.findViewById(R.id.tvTabTitle);
            ImageView ivSort = (ImageView) customTab.findViewById(R.id.ivSortOrder);


            tvTab.setText(tabTitles.get(tabIndex));


            UiUtils.setVisibleOrGone(ivSort, tabIndex == 0);
            return customTab;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnPositive:
                // The tag must be an Integer or this cast fails.
                int errorCode = (Integer) v.getTag();
                switch (errorCode) {
                    case 404:
                        // With a network the dialog gives way to progress and initialization
                        // restarts. Without one, dismissing and re-showing keeps the dialog up, so
                        // the user can only retry.
                        if (NetworkUtils.isNetworkAvailable()) {
                            dismissDialog(connectivityDialog);
                            if (progressDialog == null)
                                progressDialog = UiUtils.showProgressDialog(this, null);
                            showDialog(progressDialog);
                            LiveChatCommunicationController.getInstance().initialize();
                        } else {
                            dismissDialog(connectivityDialog);
                            showDialog(connectivityDialog);
                        }
                        break;
                }
                break;
        }
    }


    /**
     * Only the premium row toggles the filter, refreshes the bar and icon, and dismisses the sheet
     * stored in its tag. Afterwards the typing state follows the active filter, and id 254 is sent
     * so the lists reapply it.
     */
    private class FilterClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.rlPremiumFilter) {
                LiveChatController.setPremiumFilterEnabled(!LiveChatController.isPremiumFilterEnabled());
                updateFilterState();
                dismissDialog((BottomSheetDialog) view.getTag());
            }
            if (LiveChatController.isPremiumFilterActive()) {
                LiveChatController.getInstance().startTyping();
            } else {
                LiveChatController.getInstance().stopTyping();
            }
            ServiceInvoker.invokeService(8, 254, null);
        }
    }

    /**
     * The sheet is stored as the row's tag so FilterClickListener can dismiss it. The checkbox
     * shows the enabled state captured when the sheet opens.
     */
    private void showFilterMenu() {
        BottomSheetDialog filterDlg = new BottomSheetDialog(this);
        filterDlg.setContentView(R.layout.dlg_bs_chat_filter_menu);
        boolean premiumFilterEnabled = LiveChatController.isPremiumFilterEnabled();

        RelativeLayout rl = (RelativeLayout) filterDlg.findViewById(R.id.rlPremiumFilter);
        rl.setTag(filterDlg);
        ImageView ivCheckbox = (ImageView) rl.findViewById(R.id.cbPremium);
        ivCheckbox.setImageResource(premiumFilterEnabled ? R.drawable.ic_checkbox_selected_v : R.drawable.ic_checkbox_unselected_v);
        rl.setOnClickListener(new FilterClickListener());

        filterDlg.show();
    }

    /**
     * Uses isPremiumFilterActive, as the typing calls do, while the sheet checkbox shows
     * isPremiumFilterEnabled.
     */
    private void updateFilterState() {
        boolean isFilterActive = LiveChatController.isPremiumFilterActive();
        UiUtils.setVisibleOrGone(filterNotificationBar, isFilterActive);
        if (filterMenuItem != null) {
            filterMenuItem.setIcon(isFilterActive ? R.drawable.ic_menu_filter_on_v : R.drawable.ic_menu_filter_off_v);
        }
    }

    /**
     * Cancelling the pending check prevents the retry dialog from appearing for a destroyed
     * screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterNotifications();
        handler.removeCallbacks(connectivityCheckTask);
    }

    /**
     * Fires 10000 ms after onCreate unless showChatsContent or onDestroy cancels it first.
     */
    private Runnable connectivityCheckTask = new Runnable() {
        @Override
        public void run() {
            connectivityDialog.setMessage(setupProfileHeader());
            showDialog(connectivityDialog);
        }
    };
    /**
     * Assigned in onCreate before any use, except when onCreate forwarded and returned early.
     */
    private ConfirmationDialog connectivityDialog;
}
