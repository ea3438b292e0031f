// Stand-in for Google Analytics v4's Tracker: hits go to the debug log (none when opted out), nowhere else.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;
    private final Map<String, String> params = new HashMap<>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        params.put("&tid", trackingId);
    }

    /**
     * Does nothing here, whereas Google Analytics installs a handler that reports uncaught
     * exceptions as hits.
     */
    public void enableExceptionReporting(boolean enable) {
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void set(String key, String value) {
        if (value == null) params.remove(key);
        else params.put(key, value);
    }

    public void send(Map<String, String> hit) {
        if (analytics.appOptOut) return;
        Map<String, String> all = new HashMap<>(params);
        all.putAll(hit);
        Log.d("GoogleAnalytics", all.toString());
    }
}
