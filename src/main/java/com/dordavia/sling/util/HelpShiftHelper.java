package com.dordavia.sling.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.framework.core.logging.AppLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's facade over the Helpshift support SDK (help center, support
 * conversations, campaigns inbox), which is not served here. Every call only leaves a log line,
 * so the screens that offer help keep working without the support service.
 */
public class HelpShiftHelper {
    private static final String TAG = "HelpShiftHelper";
    private static final HelpShiftHelper instance = new HelpShiftHelper();

    private HelpShiftHelper() {
    }

    public static HelpShiftHelper getInstance() {
        return instance;
    }

    public void initialize(Application application) {
        AppLogger.log(Log.DEBUG, TAG, "initialize");
    }

    /**
     * A push message that came from the support service.
     */
    public void init(Context context, Map<String, String> pushData) {
        AppLogger.log(Log.DEBUG, TAG, "push received : " + pushData);
    }

    public static void logPaymentStatus(String status) {
        AppLogger.log(Log.DEBUG, TAG, "breadcrumb : " + status);
    }

    public void logBotStats() {
        AppLogger.log(Log.DEBUG, TAG, "bot stats updated");
    }

    /**
     * Called once the user has signed in.
     */
    public void showSupport() {
        AppLogger.log(Log.DEBUG, TAG, "user identified");
    }

    public void logout() {
        AppLogger.log(Log.DEBUG, TAG, "logout");
    }

    public void openHelp(Activity activity, String source) {
        AppLogger.log(Log.DEBUG, TAG, "help requested from " + source);
    }

    public void showCampaign(Activity activity) {
        AppLogger.log(Log.DEBUG, TAG, "campaigns inbox requested");
    }

    public void showSupportScreen(Activity activity, String source) {
        AppLogger.log(Log.DEBUG, TAG, "support requested from " + source);
    }

    public void showSupportWithDetails(Activity activity, String source, String prefill, HashMap<String, Object> metadata) {
        AppLogger.log(Log.DEBUG, TAG, "support requested from " + source + " : " + prefill + " " + metadata);
    }

    public void showSupportWithTarget(Activity activity, String faqSection, String source, String prefill,
                                      HashMap<String, Object> metadata) {
        AppLogger.log(Log.DEBUG, TAG, "support section " + faqSection + " requested from " + source + " : " + prefill);
    }
}
