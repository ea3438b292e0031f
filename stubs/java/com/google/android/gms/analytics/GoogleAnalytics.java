// Stand-in for Google Analytics v4's GoogleAnalytics (play-services-analytics-impl, not served here): hands out trackers.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    boolean appOptOut;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    /** Hits are not queued, so there is nothing to dispatch. */
    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
    }
}
