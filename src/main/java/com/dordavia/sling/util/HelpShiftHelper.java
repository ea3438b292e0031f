package com.dordavia.sling.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.dordavia.sling.database.BotCompletionStore;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.model.UtterUser;
import com.framework.core.events.EventManager;
import com.framework.core.logging.AppLogger;
import com.helpshift.Core;
import com.helpshift.HelpshiftUser;
import com.helpshift.campaigns.Campaigns;
import com.helpshift.exceptions.InstallException;
import com.helpshift.support.ApiConfig;
import com.helpshift.support.Metadata;
import com.helpshift.support.Support;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's facade over the Helpshift support SDK: help center, support conversations and the
 * campaigns inbox. Opening support is reported as event 209 on channel 17 (the storyline).
 */
public class HelpShiftHelper {
    private static final String TAG = "HelpShiftHelper";
    private static final String API_KEY = "sling-support";
    private static final String DOMAIN = "support.app.example";
    private static final String APP_ID = "sling_platform";
    private static final HelpShiftHelper instance = new HelpShiftHelper();

    private HelpShiftHelper() {
    }

    public static HelpShiftHelper getInstance() {
        return instance;
    }

    public void initialize(Application application) {
        try {
            Core.install(application, API_KEY, DOMAIN, APP_ID);
        } catch (InstallException e) {
            AppLogger.log(Log.ERROR, TAG, "install failed : " + e.getMessage());
        }
    }

    /**
     * A push message that came from the support service; it counts as an unread support message.
     * Its conversation opens with the signed-in user's profile, as support opened from the app does.
     */
    public void init(Context context, Map<String, String> pushData) {
        identifyAgain();
        Core.handlePush(context, pushData);
        SettingsManager.getInstance().putInt("HELPSHIFT_MESSAGE_COUNT",
                SettingsManager.getInstance().getInt("HELPSHIFT_MESSAGE_COUNT", 0) + 1);
    }

    public static void logPaymentStatus(String status) {
        Support.leaveBreadCrumb(status);
    }

    public void logBotStats() {
        String userName = UserSession.getInstance().getUserName();
        Support.leaveBreadCrumb("bots attempted : " + BotCompletionStore.getInstance().getAttemptedCount(userName, -1)
                + ", bots completed : " + BotCompletionStore.getInstance().getCompletedBotCount(userName, -1));
    }

    /**
     * Called once the user has signed in: support knows the user by id, name and email.
     */
    public void showSupport() {
        UtterUser user = UserSession.getInstance().getCurrentUser();
        if (user != null) {
            Core.login(new HelpshiftUser.Builder(user.getId(), user.getUserEmail()).setName(user.getFullName()).build());
        }
    }

    public void logout() {
        Core.logout();
    }

    public void openHelp(Activity activity, String source) {
        showSupportWithDetails(activity, source, null, null);
    }

    public void showCampaign(Activity activity) {
        Campaigns.showInbox(activity);
    }

    public void showSupportScreen(Activity activity, String source) {
        showSupportWithDetails(activity, source, null, null);
    }

    public void showSupportWithDetails(Activity activity, String source, String prefill, HashMap<String, Object> metadata) {
        Support.showConversation(activity, config(source, prefill, metadata));
    }

    public void showSupportWithTarget(Activity activity, String faqSection, String source, String prefill,
                                      HashMap<String, Object> metadata) {
        Support.showFAQSection(activity, faqSection, config(source, prefill, metadata));
    }

    /**
     * A signed-in user's profile may have arrived after sign-in, so support learns it again.
     */
    private void identifyAgain() {
        if (Core.getUser() != null) {
            showSupport();
        }
    }

    /**
     * The source goes with the caller's metadata. Opening support reads the unread messages.
     */
    private ApiConfig config(String source, String prefill, HashMap<String, Object> metadata) {
        identifyAgain();
        HashMap<String, Object> details = metadata == null ? new HashMap<String, Object>() : new HashMap<>(metadata);
        details.put("Source", source);
        SettingsManager.getInstance().putInt("HELPSHIFT_MESSAGE_COUNT", 0);
        EventManager.getInstance().getChannel(17).post(209, details);
        return new ApiConfig.Builder().setConversationPrefillText(prefill)
                .setCustomMetadata(new Metadata(details)).build();
    }
}
