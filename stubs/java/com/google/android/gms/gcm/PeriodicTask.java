// Stand-in for GCM Network Manager's PeriodicTask: runs once each period until cancelled.
package com.google.android.gms.gcm;

public class PeriodicTask extends Task {

    final long periodSeconds;

    private PeriodicTask(Builder builder) {
        super(builder.service, builder.tag, null, builder.updateCurrent);
        periodSeconds = builder.periodSeconds;
    }

    @Override
    long firstDelaySeconds() {
        return periodSeconds;
    }

    /** The in-process scheduler checks no network; tasks last while the process does. */
    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private boolean updateCurrent;
        private long periodSeconds;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setPeriod(long periodSeconds) {
            this.periodSeconds = periodSeconds;
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetworkState) {
            return this;
        }

        public Builder setPersisted(boolean persisted) {
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
