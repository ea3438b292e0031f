package com.dordavia.sling.analytics;

import android.app.Activity;

/**
 * An analytics backend that AnalyticsHelper forwards events and screen views to.
 */
public interface AnalyticsTracker {
    void trackEvent(AnalyticsEvent event);

    void trackScreen(Activity activity, String screenTag, AnalyticsEvent event);

    void endScreen(Activity activity, String screenTag);

    void restartSession();

    void setUserId(String userId);
}
