package com.dordavia.sling.analytics;

import android.app.Activity;
import android.util.Log;

import com.base.core.log.AppLogger;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.util.SettingsManager;

/**
 * Every public call swallows and logs any exception. If initTracker() fails, tracker stays null
 * and every later call only logs an error.
 */
public class GoogleAnalyticsTracker implements AnalyticsTracker {

    private final String analyticsTag = "GOOGLE_ANALYTICS";
    private com.google.android.gms.analytics.e tracker;
    private com.google.android.gms.analytics.b_2 googleAnalytics;

    public GoogleAnalyticsTracker() {
        initTracker();
    }

    private void initTracker() {
        try {

            googleAnalytics = com.google.android.gms.analytics.b_2.a(UtterApp.appContext);
            // isAnalyticsEnabled() is read only here, at construction, so a later settings change
            // does not reach an already built tracker.
            googleAnalytics.a(!isAnalyticsEnabled());
            tracker = googleAnalytics.a(UtterApp.appContext.getString(R.string.ga_tracking_id));
            tracker.a(true);
            // The period comes from a resource, so it changes only with a rebuild.
            setDispatchPeriod(UtterApp.appContext.getResources().getInteger(R.integer.analytics_dispatch_period));
            AppLogger.log(Log.DEBUG, analyticsTag, "Analytics is initialized");
        } catch (Exception e) {
            AppLogger.log(Log.DEBUG, analyticsTag, "Analytics is not able to initialized: " + e);
        }
    }
    @Override
    public void trackEvent(AnalyticsEvent event) {
        try {
            com.google.android.gms.analytics.c.a_2 actionBuilder = new com.google.android.gms.analytics.c.a_2()
                    .a(event.getCategory())
                    .b(event.getAction())
                    .c(event.getLabel());
            tracker.a(actionBuilder.b());

        } catch (Exception e) {
            AppLogger.log(Log.DEBUG, analyticsTag, "Error while sending analytics event: " + e);
        }
    }

    @Override
    public void trackScreen(Activity activity, String screenTag, AnalyticsEvent event) {
        try {
            tracker.a(event.getScreenName());
            tracker.a(new com.google.android.gms.analytics.c.c_2().b());

        } catch (Exception e) {
            AppLogger.log(Log.DEBUG, analyticsTag, "Error while sending screen view " + event.getScreenName() + " :" + e);
        }
    }

    @Override
    public void endScreen(Activity activity, String screenTag) {
        try {
            tracker.a((String) null);
        } catch (Exception e) {
            AppLogger.log(Log.DEBUG, analyticsTag, "Error while sending stop screen view: " + e);
        }
    }

    @Override
    public void restartSession() {
        try {
            tracker.a(((com.google.android.gms.analytics.c.c_2) new com.google.android.gms.analytics.c.c_2().a()).b());

        } catch (Exception e) {
            AppLogger.log(Log.DEBUG, analyticsTag, "Error while restarting Session: " + e);
        }
    }

    @Override
    public void setUserId(String userId) {
        try {
            // "&uid" is the Measurement Protocol user id parameter. It applies to hits sent after
            // this call.
            tracker.a("&uid", userId);
        } catch (Exception e) {
            AppLogger.log(Log.DEBUG, analyticsTag, "Error while setting userId " + userId + ": " + e);
        }
    }

    /**
     * Both the resource flag and the user setting must be true. A missing setting counts as
     * enabled.
     */
    public boolean isAnalyticsEnabled() {
        boolean analyticsConfEnabled = UtterApp.appContext.getResources().getBoolean(R.bool.analytics_enabled);
        boolean analyticsOffOnSettings = SettingsManager.getInstance().getBoolean("IS_ANLYTICS_SETTING_ENABLED", true);
        return (analyticsConfEnabled && analyticsOffOnSettings);
    }

    public void setDispatchPeriod(int period) {
        try {
            googleAnalytics.a(period);
        } catch (Exception e) {
            AppLogger.log(Log.DEBUG, analyticsTag, "Error while setting Dispatch Period: " + e);
        }
    }
}
