/*
 * Hosts the active and completed chat tabs, and shows them only once the live chat communication
 * controller reports that it is initialized. While initialization is pending, onCreate shows a
 * progress dialog with a 10-second fallback to a retry dialog; when offline it shows the retry
 * dialog at once. eventNotify then handles event 253, whose boolean shows the content or the retry
 * dialog, and the connection-state events, which update a status snackbar and can restart
 * initialization. On resume it may sign out for a mandatory upgrade or a blocked user. The
 * fragments call setPresence, setupToolbar and setupDrawer, and they share the static isNavigating
 * flag.
 */
package com.dordavia.sling.ui.livechat.publicvideochat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.framework.core.events.EventManager;
import com.framework.core.events.EventListener;
import com.dordavia.sling.communication.CommunicationController;
import com.dordavia.sling.communication.LiveChatCommunicationController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.ui.ConfirmationDialog;
import com.dordavia.sling.ui.LoadingDialog;
import com.dordavia.sling.ui.NavigationActivity;
import com.dordavia.sling.ui.ScrSplash;
import com.dordavia.sling.util.AppUpgradeManager;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.ConnectionState;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class ScrPublicVideoChats extends NavigationActivity implements EventListener,
        TabLayout.OnTabSelectedListener {
    /**
     * Shared with every FrgPublicVideoChats: set when a row opens a chat or redirects to settings,
     * and cleared in each fragment's onStart. While it is true, fragments skip their debounced
     * list refresh.
     */
    public static boolean isNavigating;

    private ViewPager viewPager;
    private Snackbar snackbar;
    private TabLayout tabLayout;
    private LoadingDialog progressDialog;
    private ConfirmationDialog retryDialog;

    private Toast toast = null;
    /**
     * Last tab index reported by a visible fragment through setPresence; it is read only when
     * setupTabs picks the initial page.
     */
    private int currentTab = 0;

    private final TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

    private Handler handler = new Handler();
    /**
     * Fallback run 10 seconds after a pending initialization; it shows the retry dialog with a
     * message chosen for the current network state.
     */
    private Runnable connectivityCheck = new Runnable() {
        public void run() {
            retryDialog.setMessage(setupProfileHeader());
            showDialog(retryDialog);
        }
    };

    private String setupProfileHeader() {

        // Returns the server connectivity error text, or its no-internet variant when no network
        // is available.
        return getString(
                NetworkUtils.isNetworkAvailable()
                        ? R.string.msg_chat_server_connectivity_error
                        : R.string.msg_chat_server_connectivity_error_no_internet
        );
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this activity on event channel 8 with the value 1000 before any content is
        // built; it stays registered until onDestroy calls unregisterEvents.
        unsubscribeEvents();
        setContentView(R.layout.scr_public_video_chats);

        setToolbarTitle(getString(R.string.title_live_video_sessions));

        // The dialog is tagged 405, and onClick matches that tag on the positive button to handle
        // retries.
        retryDialog = new ConfirmationDialog(this,
                405,
                setupProfileHeader(),
                getString(R.string.dlg_btn_retry),
                false, this
        );

        if (LiveChatCommunicationController.getInstance().isInitialized()) {
            showContent();
        } else {
            if (NetworkUtils.isNetworkAvailable()) {
                // Any earlier fallback is removed first, so only one delayed check is ever
                // pending.
                handler.removeCallbacks(connectivityCheck);
                handler.postDelayed(connectivityCheck, 10000);
                progressDialog = UiUtils.showProgressDialog(this, null);
                showDialog(progressDialog);
            } else {
                retryDialog.setMessage(setupProfileHeader());
                showDialog(retryDialog);
            }
        }
    }

    private void unsubscribeEvents() {
        EventManager.getInstance().getChannel(8)
                .register(this, 1000);
    }

    private void unregisterEvents() {
        EventManager.getInstance().getChannel(8)
                .unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The channel 15 registration is paired with the unregister in onStop, so these events
        // arrive only while the activity is started.
        EventManager.getInstance().getChannel(15)
                .register(this, 1000);
    }

    protected void onResume() {
        super.onResume();

        // For a mandatory upgrade the activity signs out and restarts the splash after 2 seconds;
        // the return skips the blocked-user check and the snackbar update.
        if (AppUpgradeManager.isUpgradeMandatory()) {
            new BackgroundHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    restartToSplash();
                }
            }, 2000);
            return;
        }

        if (SettingsManager.getInstance()
                .getBoolean("IS_USER_BLOCKED", false)) {
            new BackgroundHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    blockUserAndExit();
                }
            }, 2000);
        }

        // Syncs the snackbar with the current state, because events sent while the activity was
        // stopped were not received.
        onConnectionChanged(
                CommunicationController.getInstance().getConnectionState()
        );
    }

    protected void onPause() {
        super.onPause();
    }

    private void blockUserAndExit() {
        Bundle extra = new Bundle();

        String userId = UserSession.getInstance().getUserName();
        // The user id is passed to the splash only when it is not blank, and the blocked marker is
        // always set.
        if (StringUtils.isNotBlank(userId)) {
            extra.putString("USER_ID", userId);
        }
        extra.putBoolean("IS_BLOCKED", true);

        LoginController.getInstance().signOut();

        SettingsManager.getInstance()
                .putBoolean("IS_USER_BLOCKED", false);

        ScrSplash.launch(this, extra);
        finish();
    }

    public void onStop() {
        super.onStop();
        EventManager.getInstance().getChannel(15)
                .unregister(this);
    }

    private void restartToSplash() {
        LoginController.getInstance().signOut();

        Intent intent = new Intent(this, ScrSplash.class);
        intent.putExtras(new Bundle());
        // Clearing the task drops the whole back stack, so the user cannot return here after the
        // restart.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void showContent() {
        handler.removeCallbacks(connectivityCheck);
        // The fragments list is empty only before the first setupTabs, so repeated successful
        // events never add the tabs twice.
        if (fragments.isEmpty()) {
            setupTabs();
        }
        if (progressDialog == null) {
            progressDialog = UiUtils.showProgressDialog(this, null);
        }
    }

    private void setupTabs() {
        viewPager = (ViewPager) findViewById(R.id.vpChats);
        tabLayout = (TabLayout) findViewById(R.id.tlChats);
        tabLayout.setupWithViewPager(viewPager);

        Bundle extra;

        // The active tab goes in first at index 0 and the completed tab at index 1; the fragments
        // report these same indexes through setPresence.
        FrgPublicVideoChats frgPublicVideoChats = new FrgPublicVideoChats();
        extra = new Bundle();
        extra.putBoolean(FrgPublicVideoChats.activeExtraKey, true);
        frgPublicVideoChats.setArguments(extra);
        pagerAdapter.addTab(frgPublicVideoChats, getString(R.string.title_active));

        frgPublicVideoChats = new FrgPublicVideoChats();
        extra = new Bundle();
        extra.putBoolean(FrgPublicVideoChats.activeExtraKey, false);
        frgPublicVideoChats.setArguments(extra);
        pagerAdapter.addTab(frgPublicVideoChats, getString(R.string.title_completed));

        viewPager.setAdapter(pagerAdapter);
        // Restores the tab last reported by a visible fragment, which is 0 on first creation.
        viewPager.setCurrentItem(currentTab);

        tabLayout.addOnTabSelectedListener(this);

        // Custom tab views are set after the adapter so both tabs exist; the two fixed indexes
        // rely on exactly two tabs having been added.
        tabLayout.getTabAt(0).setCustomView(pagerAdapter.createTabView(0));
        tabLayout.getTabAt(1).setCustomView(pagerAdapter.createTabView(1));
    }

    /**
     * Shared by the pager adapter's getItem and getCount and by showContent's build-once check.
     */
    private ArrayList<FrgPublicVideoChats> fragments = new ArrayList<FrgPublicVideoChats>();

    private class TabPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<String> titles = new ArrayList<String>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addTab(FrgPublicVideoChats fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        /**
         * Inflates the tab view with the stored title and always hides the sort-order icon.
         */
        public View createTabView(int position) {
            View tabView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.live_chats_tab, tabLayout, false);

            TextView titleText = (TextView) tabView.findViewById(R.id.tvTabTitle);
            ImageView orderIcon = (ImageView) tabView.findViewById(R.id.ivSortOrder);

            titleText.setText(titles.get(position));
            UiUtils.setVisibleOrGone(orderIcon, false);

            return tabView;
        }
    }

    public void setPresence(int presence) {
        // Only stores the index; it does not switch the visible page.
        currentTab = presence;
    }

    /**
     * Double tap required to exit after this implementation
     */
    @Override
    public void onBackPressed() {
        if (isDrawerOpen()) {
            closeDrawer();
            return;
        }

        // The first press shows the toast. A second press while the toast is still visible cancels
        // it and exits; once the toast has faded, the next press shows it again.
        if (toast == null || !toast.getView().isShown()) {
            if (toast == null) {
                toast = Toast.makeText(this, R.string.msg_press_back_again_to_exit, Toast.LENGTH_LONG);
            }

            toast.show();
            return;
        }

        toast.cancel();
        toast = null;
        super.onBackPressed();
    }

    private void createSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
        snackbar = UiUtils.createSnackbar(this, findViewById(R.id.rlRootLayout));
    }

    public void onConnectionChanged(final ConnectionState state) {
        // The snackbar is created lazily and dropped after a delayed dismiss, so the next state
        // change starts with a fresh one.
        if (snackbar == null) {
            createSnackbar();
        }

        UiUtils.updateSnackbarStatus(this, snackbar, state);

        // A hidden snackbar is shown only for states other than connected or reconnected.
        if (!snackbar.isShown()) {
            if (state == ConnectionState.CONNECTED || state == ConnectionState.RECONNECTED) {
                return;
            }
            snackbar.show();
        }

        // Example: a disconnect shows the snackbar, and a later connect updates its status and
        // dismisses it 2.5 seconds later, but only if the connection still holds then.
        if (state == ConnectionState.CONNECTED || state == ConnectionState.RECONNECTED) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ScrPublicVideoChats.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (!CommunicationController.getInstance().isConnected()
                                    || snackbar == null) {
                                return;
                            }
                            snackbar.dismiss();
                            snackbar = null;
                        }
                    });
                }
            }, 2500);
        }
    }

    @Override
    public int eventNotify(int what, final Object data) {
        switch (what) {
            case 253: {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Both outcomes first dismiss the progress dialog and the retry dialog,
                        // then show either the tabs or a fresh retry message.
                        boolean result = (boolean) data;

                        setupToolbar();
                        dismissDialog(retryDialog);

                        if (result) {
                            showContent();
                        } else {
                            retryDialog.setMessage(setupProfileHeader());
                            showDialog(retryDialog);
                        }
                    }
                });
                break;
            }
            case 36:
            case 37:
            case 70:
            case 74: {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // These four events carry a ConnectionState; if the retry dialog is open
                        // when the connection returns, initialization restarts without a tap.
                        ConnectionState state = (ConnectionState) data;

                        onConnectionChanged(state);
                        if (retryDialog.isShowing()
                                && (state == ConnectionState.CONNECTED
                                || state == ConnectionState.RECONNECTED)) {
                            dismissDialog(retryDialog);
                            if (progressDialog == null) {
                                progressDialog = UiUtils.showProgressDialog(ScrPublicVideoChats.this, null);
                            }
                            showDialog(progressDialog);
                            LiveChatCommunicationController.getInstance().initialize();
                        }
                    }
                });
                break;
            }
        }
        // The same value, 2, is returned for every event, handled or not.
        return 2;
    }

    public void setupToolbar() {
        // Only dismisses the progress dialog; fragments call it after their first data or an
        // error.
        dismissDialog(progressDialog);
    }

    public void setupDrawer() {
        // Only shows the progress dialog; fragments call it when they build their list.
        showDialog(progressDialog);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Handles the retry dialog's positive button. When online it starts initialization behind
        // the progress dialog; when offline it shows the retry dialog again.
        if (view.getId() == R.id.btnPositive && (Integer) view.getTag() == 405) {
            if (NetworkUtils.isNetworkAvailable()) {
                dismissDialog(retryDialog);
                if (progressDialog == null) {
                    progressDialog = UiUtils.showProgressDialog(this, null);
                }
                showDialog(progressDialog);
                LiveChatCommunicationController.getInstance().initialize();
            } else {
                dismissDialog(retryDialog);
                showDialog(retryDialog);
            }
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        unregisterEvents();
        // Removing the fallback keeps it from showing a dialog after the activity is destroyed.
        handler.removeCallbacks(connectivityCheck);
    }

    /**
     * Tab changes need no handling here: setupWithViewPager switches pages, and fragments report
     * the visible tab through setPresence.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }
}
