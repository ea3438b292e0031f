// Stand-in for GCM Network Manager's OneoffTask: runs once, when its execution window opens.
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask extends Task {

    private final long windowStartSeconds;

    private OneoffTask(Builder builder) {
        super(builder.service, builder.tag, builder.extras, builder.updateCurrent);
        windowStartSeconds = builder.windowStartSeconds;
    }

    @Override
    long firstDelaySeconds() {
        return windowStartSeconds;
    }

    /** The in-process scheduler checks neither network nor charging; tasks last while the process does. */
    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private Bundle extras;
        private boolean updateCurrent;
        private long windowStartSeconds;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            this.windowStartSeconds = windowStartSeconds;
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetworkState) {
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            return this;
        }

        public Builder setPersisted(boolean persisted) {
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
