/*
 * Base screen that places a subclass's layout inside a shared shell with a toolbar and a
 * navigation drawer, whose header shows the signed-in user's name, details and photo. onCreate
 * installs the shell. Each later setContentView(int) inflates the subclass layout into the content
 * frame and only then builds the toolbar and drawer, so the drawer toggle exists only after that
 * call. The static currentNavItemId, shared by every instance, marks the highlighted menu item and
 * is reset in onResume from the running subclass. Event channels 8 and 14 are joined from onStart
 * to onStop and refresh the header, photo and presence switch, while menu taps launch other
 * screens 200 ms later.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.framework.core.events.EventManager;
import com.framework.core.events.EventListener;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.PublicVideoChatController;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.ui.livechat.ScrLiveChats;
import com.dordavia.sling.ui.livechat.publicvideochat.ScrPublicVideoChats;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.BitmapUtils;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.google.android.material.navigation.NavigationView;

public class NavigationActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, EventListener {

    /**
     * Shared by all instances and kept across screen changes. onResume moves it to match the
     * running subclass, and both the header click and onNavMenuItemSelected compare against it to
     * ignore taps on the current item.
     */
    public static int currentNavItemId = R.id.navUtterActiveChats;
    protected Context context;

    private TextView titleText;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;
    private ImageView profileImage;
    private TextView profileNameText, profileDetailText;
    private RatingBar ratingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;


        // Calls the superclass directly, because this class's own setContentView(int) expects the
        // shell's content frame to exist already.
        super.setContentView(R.layout.navigation_menu_activity);


    }

    @Override
    public void setContentView(int layoutResID) {

        // Inflated without a parent, so the root's own layout_width and layout_height are not
        // applied; FrameLayout.addView gives it the frame's default params instead.
        View contentView = getLayoutInflater().inflate(layoutResID, null);
        FrameLayout contentFrame = findViewById(R.id.flContentFrame);
        contentFrame.addView(contentView);


        // setupToolbar runs first because setupDrawer passes the toolbar field to the
        // ActionBarDrawerToggle.
        setupToolbar();
        setupDrawer();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Relies on setContentView(int) having run during the subclass's onCreate, since
        // drawerToggle is only created in setupDrawer. syncState matches the indicator to the
        // drawer's open or closed state after any restore.
        drawerToggle.syncState();
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }


        // Custom title view inside the toolbar; both title modes write their text here rather than
        // to the action bar's own title.
        titleText = toolbar.findViewById(R.id.tvTitle);
    }

    /**
     * Drawer mode: hides the action bar's own title, shows the drawer indicator and lets the
     * drawer be swiped open. applyBackArrowTitle reverses each of these settings.
     */
    public void setToolbarTitle(String text) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
        }
        drawerToggle.setDrawerIndicatorEnabled(true);
        titleText.setText(text);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Every setTitle call, including setTitle(int), switches the screen to back arrow mode.
     */
    @Override
    public void setTitle(CharSequence title) {
        applyBackArrowTitle(title);
    }

    /**
     * Back arrow mode: the drawer indicator is replaced by a back icon whose tap runs
     * onBackPressed, and the drawer is locked closed so it cannot be swiped open.
     */
    private void applyBackArrowTitle(CharSequence title) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(true);
        }
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setHomeAsUpIndicator(R.drawable.chat_ab_back);
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }

        });
        // Blanks the action bar's own title so that only titleText shows the text, even though the
        // title display was enabled just above.
        super.setTitle("");
        titleText.setText(title);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getString(titleId));
    }

    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nvMenu);

        // The feedback row opens an email with logs, addressed to the resource address, and then
        // closes the drawer.
        navigationView.findViewById(R.id.llGiveFeedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = getString(R.string.send_feedback_message);
                String[] emailAddress = {getString(R.string.dev_email_id)};
                String emailSubject = getString(R.string.send_feedback_mail_subject);

                UiUtils.sendEmailWithLogs(NavigationActivity.this, emailAddress, emailSubject, message);
                closeDrawer();
            }
        });


        // The same string resource serves as both the open and the close description.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        // Registering the toggle as the drawer listener lets it follow the drawer as it slides.
        drawerLayout.setDrawerListener(drawerToggle);

        // Header views must be found before initPermissionDialogs and refreshProfileImage run,
        // since both skip any view that is still null.
        setupProfileHeader();

        initPermissionDialogs();

        refreshProfileImage();
        drawerToggle.syncState();

    }

    private void setupProfileHeader() {
        View headerView = navigationView.findViewById(R.id.rlProfileHeader);
        profileImage = headerView.findViewById(R.id.ivProfile);
        profileNameText = headerView.findViewById(R.id.tvProfDet1);
        profileDetailText = headerView.findViewById(R.id.tvProfDet2);
        // A header tap opens ScrSettings in profile edit mode with CLEAR_TOP, unless the current
        // item id equals llNavHeaderMenu.
        headerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                if (currentNavItemId == R.id.llNavHeaderMenu) return;


                Intent intent = new Intent(NavigationActivity.this, ScrSettings.class);
                intent.putExtra("EXTRA_EDIT_PROFILE", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                // ScrLiveChats and ScrPublicVideoChats stay in the back stack; any other screen
                // finishes, so going back from settings does not return to it.
                if (!(NavigationActivity.this instanceof ScrLiveChats) && !(NavigationActivity.this instanceof ScrPublicVideoChats))
                    finish();
            }
        });
    }

    /**
     * Fills the drawer header text from the signed-in user. The name line shows only when the
     * display full name is non-blank, and the detail line only when LoginController reports the
     * profile as completed. Nothing changes when no user name is stored.
     */
    protected void initPermissionDialogs() {
        if (!StringUtils.isNullOrEmpty(UserSession.getInstance().getUserName())) {
            UtterUser user = UserSession.getInstance().getUser(UserSession.getInstance().getUserName());
            if (profileNameText != null) {
                profileNameText.setVisibility(StringUtils.isNotBlank(user.getFullNameForDisplay()) ? View.VISIBLE : View.GONE);
                profileNameText.setText(user.getFullNameForDisplay());
            }
            boolean profileCompleted = LoginController.getInstance().isUserProfileCompleted(user);
            if (profileDetailText != null) {
                profileDetailText.setVisibility(profileCompleted ? View.VISIBLE : View.GONE);
                profileDetailText.setText(user.getDisplayName());
            }
            if (ratingBar != null) {
                ratingBar.setRating(user.getRating());
            }
        }
    }

    /**
     * Resets the header photo to the default drawable first, so a blank path or a failed decode
     * leaves the default rather than an earlier photo. The photo is decoded to a square whose side
     * is the nav header width dimension, converted to pixels and truncated to int.
     */
    protected void refreshProfileImage() {
        if (!StringUtils.isNullOrEmpty(UserSession.getInstance().getUserName())) {
            UtterUser user = UserSession.getInstance().getUser(UserSession.getInstance().getUserName());
            int width = (int) UtterApp.appContext.getResources().getDimension(R.dimen.profile_image_nav_header_width);

            if (profileImage != null) {
                profileImage.setImageResource(R.drawable.drawer_profiledefault);
                if (StringUtils.isNotBlank(user.getProfilePhotoPath())) {
                    Bitmap photo = BitmapUtils.decodeScaledBitmap(user.getProfilePhotoPath(), width, width);
                    if (photo != null) {
                        profileImage.setImageBitmap(photo);
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the presence switch is handled. Checked sends 1 and unchecked sends 2, both to the
        // switch through setPresence and to LiveChatController.
        if (buttonView.getId() == R.id.swPresence) {
            setPresence(isChecked ? 1 : 2);
            LiveChatController.getInstance().updatePresenceStatus(!isChecked ? 2 : 1);
        }

    }

    /**
     * Shows the presence (1 available, anything else away) on the drawer's switch, whose changes
     * come back through onCheckedChanged. Event 76 may come from a background thread.
     */
    private void setPresence(final int state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CompoundButton presenceSwitch = navigationView.findViewById(R.id.swPresence);
                // The listener is detached while setChecked runs, so this update does not reach
                // onCheckedChanged and send the same status back to LiveChatController; it is
                // reattached right after.
                presenceSwitch.setOnCheckedChangeListener(null);
                presenceSwitch.setChecked(state == 1);
                presenceSwitch.setOnCheckedChangeListener(NavigationActivity.this);
            }
        });
    }

    /**
     * Checks only the drawer at the start edge.
     */
    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(Gravity.START);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawers();
    }

    @Override
    public void onBackPressed() {


        // Back first closes an open drawer and stops there; otherwise the screen is left with no
        // transition animation.
        if (isDrawerOpen()) {
            closeDrawer();
            return;
        }

        overridePendingTransition(0, 0);
        super.onBackPressed();
    }

    @Override
    public int eventNotify(int eventId, Object returnObj) {
        switch (eventId) {
            case 103: {
                // refresh the header photo only when it belongs to the current user
                final String userId = (String) returnObj;
                UtterUser user = UserSession.getInstance().getUser(UserSession.getInstance().getUserName());
                final String currentUserId = user.getId();
                if (userId.equals(currentUserId)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshProfileImage();
                        }
                    });
                }
            }
            break;
            case 66: {
                // Rebuilds the header text on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initPermissionDialogs();
                    }
                });
            }
            break;

            case 76:
                // returnObj must hold an Integer to unbox; setPresence moves the switch work to
                // the UI thread itself.
                setPresence((int) returnObj);
                break;

        }
        return 2;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the highlight on the item the static id held before, which another screen may
        // have set.
        navigationView.findViewById(currentNavItemId).setSelected(false);

        // Picks the item for the running subclass; a screen that matches no branch keeps the
        // previous id highlighted.
        if (this instanceof ScrSettings) {
            currentNavItemId = R.id.navSettings;
        } else if (this instanceof ScrLiveChats) {
            if (LiveChatController.filterEnabled) {
                // Within ScrLiveChats, the filter and pro flags set by onNavMenuItemSelected
                // decide the item: filter on gives pro or active chats, and filter off gives
                // closed chats.
                currentNavItemId = LiveChatController.isUtterProChatsActive() ? R.id.navUtterProActiveChats : R.id.navUtterActiveChats;
            } else {
                currentNavItemId = R.id.navClosedChats;
            }
        } else if (this instanceof ScrPublicVideoChats) {
            currentNavItemId = R.id.navLiveVideoSessions;
        } else if (this instanceof ScrExpertActivity) {
            currentNavItemId = R.id.navExpertActivity;
        }
        navigationView.findViewById(currentNavItemId).setSelected(true);

        // The header and presence switch are refreshed on every resume, so changes made on other
        // screens show up here.
        initPermissionDialogs();
        refreshProfileImage();
        setPresence(LiveChatController.getInstance().getPresenceStatus(UserSession.getInstance().getUserName()));

    }

    @Override
    public void onStart() {
        super.onStart();
        // Transition animations are suppressed on start and stop as well as on back.
        overridePendingTransition(0, 0);

        // Events reach this screen only while it is started.
        subscribeEvents();
    }

    @Override
    public void onStop() {
        super.onStop();
        overridePendingTransition(0, 0);

        unsubscribeEvents();
    }

    public void subscribeEvents() {
        // Both channels take this listener with the same value, 1000.
        EventManager.getInstance().getChannel(8).register(this, 1000);
        EventManager.getInstance().getChannel(14).register(this, 1000);
    }

    private void unsubscribeEvents() {
        EventManager.getInstance().getChannel(8).unregister(this);
        EventManager.getInstance().getChannel(14).unregister(this);
    }

    /**
     * Handles a drawer item tap by its view id. It closes the drawer, ignores the item that is
     * already current, and posts the launch 200 ms later through a Handler on this thread. Each
     * intent carries FLAG_ACTIVITY_CLEAR_TOP, so if the target is already in the back stack, the
     * screens above it are cleared.
     */
    public void onNavMenuItemSelected(View v) {
        final int viewId = v.getId();
        drawerLayout.closeDrawers();
        if (currentNavItemId == viewId) return;
        final Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        switch (viewId) {
            case R.id.navClosedChats: {

                intent.setClass(NavigationActivity.this, ScrLiveChats.class);
                // Setting filterEnabled to false selects closed chats, which onResume maps to
                // navClosedChats.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        //GUI thread
                        LiveChatController.filterEnabled = false;

                        startActivity(intent);
                        // filterEnabled was set false just above, so the second half of this test
                        // is false here, and only a screen other than ScrLiveChats finishes.
                        if (!(NavigationActivity.this instanceof ScrLiveChats) || (NavigationActivity.this instanceof ScrLiveChats && LiveChatController.filterEnabled)) {
                            finish();
                        }
                    }
                }, 200L);
            }
            break;
            case R.id.navExpertActivity: {

                intent.setClass(NavigationActivity.this, ScrExpertActivity.class);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        startActivity(intent);
                        // Live chat screens stay in the back stack; any other screen finishes.
                        if (!(NavigationActivity.this instanceof ScrLiveChats) && !(NavigationActivity.this instanceof ScrPublicVideoChats))
                            finish();
                    }
                }, 200L);
            }
            break;
            case R.id.navCollection: {
                // The collection opens on top of the current screen, to manage its items.
                intent.setClass(NavigationActivity.this, ScrCollection.class);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        startActivity(intent);
                    }
                }, 200L);
            }
            break;
            case R.id.navLiveSessions: {
                // The past sessions open on top of the current screen.
                intent.setClass(NavigationActivity.this, ScrChats.class);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        startActivity(intent);
                    }
                }, 200L);
            }
            break;
            case R.id.navLiveVideoSessions: {

                // Live video sessions also open ScrLiveChats, with the filter on, pro chats off
                // and public chats on.
                intent.setClass(NavigationActivity.this, ScrLiveChats.class);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        //GUI thread
                        LiveChatController.filterEnabled = true;
                        LiveChatController.setUtterProChatsActive(false);


                        PublicVideoChatController.setPublicChatsActive(true);
                        startActivity(intent);
                        if (!(NavigationActivity.this instanceof ScrLiveChats)) finish();
                    }
                }, 200L);
            }
            break;
            case R.id.navOrganizationCode: {
                // The code screen opens on top; it goes back here once the code is applied.
                intent.setClass(NavigationActivity.this, ScrPromoCode.class);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        startActivity(intent);
                    }
                }, 200L);
            }
            break;
            case R.id.navPaymentHistory: {
                // The payment history opens on top of the current screen.
                intent.setClass(NavigationActivity.this, ScrPayment.class);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        startActivity(intent);
                    }
                }, 200L);
            }
            break;
            case R.id.navSettings: {
                intent.setClass(NavigationActivity.this, ScrSettings.class);
                // Analytics is tracked at the tap, before the delayed launch.
                AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder("NavigationMenu", "BTN_CLICKED", getString(R.string.anl_settings_btn_clicked)).build());

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        //GUI thread
                        startActivity(intent);
                        if (!(NavigationActivity.this instanceof ScrLiveChats) && !(NavigationActivity.this instanceof ScrPublicVideoChats))
                            finish();
                    }
                }, 200L);
            }
            break;
            case R.id.navUtterActiveChats: {
                intent.setClass(NavigationActivity.this, ScrLiveChats.class);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        //GUI thread
                        LiveChatController.filterEnabled = true;
                        LiveChatController.setUtterProChatsActive(false);

                        PublicVideoChatController.setPublicChatsActive(false);
                        startActivity(intent);
                        // filterEnabled was just set true, so !filterEnabled is false, and the
                        // test reduces to finishing any screen other than ScrLiveChats.
                        if (!(NavigationActivity.this instanceof ScrLiveChats) || (NavigationActivity.this instanceof ScrLiveChats && !LiveChatController.filterEnabled)) {
                            finish();
                        }
                    }
                }, 200L);
            }
            break;
            case R.id.navUtterProActiveChats: {
                intent.setClass(NavigationActivity.this, ScrLiveChats.class);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        //GUI thread
                        LiveChatController.filterEnabled = true;
                        // onResume reads this pro flag to highlight navUtterProActiveChats.
                        LiveChatController.setUtterProChatsActive(true);

                        PublicVideoChatController.setPublicChatsActive(false);
                        startActivity(intent);
                        if (!(NavigationActivity.this instanceof ScrLiveChats) || (NavigationActivity.this instanceof ScrLiveChats && !LiveChatController.filterEnabled)) {
                            finish();
                        }
                    }
                }, 200L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the channel 8 registration once more when the screen is destroyed; channel 14 is
        // removed only in onStop.
        EventManager.getInstance().getChannel(8).unregister(this);

    }

}
