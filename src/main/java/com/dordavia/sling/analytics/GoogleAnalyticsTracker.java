/*
 * Wraps one Google Analytics Tracker behind AnalyticsTracker. The constructor opts the shared
 * GoogleAnalytics instance out unless the analytics_enabled resource and the
 * IS_ANLYTICS_SETTING_ENABLED setting (default true) are both true. It then builds the tracker
 * from ga_tracking_id and sets the dispatch period. Every method catches any Exception and only
 * logs it, so a failed setup makes later calls log instead of throw.
 */
package com.dordavia.sling.analytics;

import android.app.Activity;
import android.util.Log;

import com.framework.core.logging.AppLogger;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.util.SettingsManager;

public class GoogleAnalyticsTracker implements AnalyticsTracker {

    private final String analyticsTag = "GOOGLE_ANALYTICS";
    /**
     * Null until initTracker gets past newTracker; each method's catch block also covers calls
     * made while it is still null.
     */
    private com.google.android.gms.analytics.Tracker tracker;
    private com.google.android.gms.analytics.GoogleAnalytics googleAnalytics;

    public GoogleAnalyticsTracker() {
        initTracker();
    }

    private void initTracker() {
        try {

            googleAnalytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(UtterApp.appContext);
            // The opt-out is worked out once, here; a later change to the setting has no effect
            // until setAppOptOut is called again.
            googleAnalytics.setAppOptOut(!isAnalyticsEnabled());
            tracker = googleAnalytics.newTracker(UtterApp.appContext.getString(R.string.ga_tracking_id));
            tracker.enableExceptionReporting(true);
            setDispatchPeriod(UtterApp.appContext.getResources().getInteger(R.integer.analytics_dispatch_period));
            AppLogger.log(Log.DEBUG, analyticsTag, "Analytics is initialized");
        } catch (Exception e) {
            AppLogger.log(Log.DEBUG, analyticsTag, "Analytics is not able to initialized: " + e);
        }
    }
    @Override
    public void trackEvent(AnalyticsEvent event) {
        try {
            com.google.android.gms.analytics.HitBuilders.EventBuilder actionBuilder = new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                    .setCategory(event.getCategory())
                    .setAction(event.getAction())
                    .setLabel(event.getLabel());
            tracker.send(actionBuilder.build());

        } catch (Exception e) {
            AppLogger.log(Log.DEBUG, analyticsTag, "Error while sending analytics event: " + e);
        }
    }

    @Override
    public void trackScreen(Activity activity, String screenTag, AnalyticsEvent event) {
        try {
            // A screen name set on the tracker stays on it, so later hits from trackEvent carry it
            // until endScreen clears it.
            tracker.setScreenName(event.getScreenName());
            tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

        } catch (Exception e) {
            AppLogger.log(Log.DEBUG, analyticsTag, "Error while sending screen view " + event.getScreenName() + " :" + e);
        }
    }

    @Override
    public void endScreen(Activity activity, String screenTag) {
        try {
            // Only clears the stored name; no hit is sent.
            tracker.setScreenName(null);
        } catch (Exception e) {
            AppLogger.log(Log.DEBUG, analyticsTag, "Error while sending stop screen view: " + e);
        }
    }

    @Override
    public void restartSession() {
        try {
            // setNewSession makes this screen-view hit start a new session.
            tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().setNewSession().build());

        } catch (Exception e) {
            AppLogger.log(Log.DEBUG, analyticsTag, "Error while restarting Session: " + e);
        }
    }

    @Override
    public void setUserId(String userId) {
        try {
            // &uid is the Measurement Protocol user ID field and applies to every later hit from
            // this tracker.
            tracker.set("&uid", userId);
        } catch (Exception e) {
            AppLogger.log(Log.DEBUG, analyticsTag, "Error while setting userId " + userId + ": " + e);
        }
    }

    public boolean isAnalyticsEnabled() {
        boolean analyticsConfEnabled = UtterApp.appContext.getResources().getBoolean(R.bool.analytics_enabled);
        boolean analyticsOffOnSettings = SettingsManager.getInstance().getBoolean("IS_ANLYTICS_SETTING_ENABLED", true);
        // Both must be true. For example, resource true with setting false gives false, which opts
        // analytics out.
        return (analyticsConfEnabled && analyticsOffOnSettings);
    }

    public void setDispatchPeriod(int period) {
        try {
            googleAnalytics.setLocalDispatchPeriod(period);
        } catch (Exception e) {
            AppLogger.log(Log.DEBUG, analyticsTag, "Error while setting Dispatch Period: " + e);
        }
    }
}
