/*
 * Carries the fields of one analytics hit from the code that records it to an AnalyticsTracker.
 * The fields and constructor are private, so only the nested builder can set them; it fills one
 * instance that it owns and hands out from build().
 */
package com.dordavia.sling.analytics;

import java.util.HashMap;

/**
 * One analytics hit: an event (category, action and label) or a screen view (screen name), with
 * optional custom dimensions by index. Built with AnalyticsEventBuilder.
 */
public class AnalyticsEvent {
    private String category;
    private String action;
    private String label;
    private String screenName;
    /**
     * Keyed by dimension index, so setting the same index twice keeps the later value.
     */
    private HashMap<Integer, String> customDimensions = new HashMap<>();

    private AnalyticsEvent() {
    }

    public String getCategory() {
        return category;
    }

    public String getAction() {
        return action;
    }

    public String getLabel() {
        return label;
    }

    public String getScreenName() {
        return screenName;
    }

    public static class AnalyticsEventBuilder {
        /**
         * build() returns this same object, not a copy. Setters called after build() still change
         * the event already handed out, and two build() calls give one instance.
         */
        private final AnalyticsEvent event = new AnalyticsEvent();

        /**
         * For a screen view.
         */
        public AnalyticsEventBuilder() {
        }

        public AnalyticsEventBuilder(String category, String action, String label) {
            event.category = category;
            event.action = action;
            event.label = label;
        }

        public AnalyticsEventBuilder setScreenName(String screenName) {
            event.screenName = screenName;
            return this;
        }

        public AnalyticsEventBuilder setCustomDimension(int index, String value) {
            event.customDimensions.put(index, value);
            return this;
        }

        public AnalyticsEvent build() {
            return event;
        }
    }
}
