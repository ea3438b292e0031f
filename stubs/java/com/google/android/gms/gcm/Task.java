// Stand-in for GCM Network Manager's Task (play-services-gcm, not served here): what a scheduled task carries.
package com.google.android.gms.gcm;

import android.os.Bundle;

public abstract class Task {

    final String serviceName;
    final String tag;
    final Bundle extras;
    final boolean updateCurrent;
    /** Seconds from scheduling to the first run. */
    final long firstDelaySeconds;

    Task(Builder<?> builder, long firstDelaySeconds) {
        this.serviceName = builder.service.getName();
        this.tag = builder.tag;
        this.extras = builder.extras;
        this.updateCurrent = builder.updateCurrent;
        this.firstDelaySeconds = firstDelaySeconds;
    }

    /** The in-process scheduler checks neither network nor charging; tasks last while the process does. */
    public abstract static class Builder<B extends Builder<B>> {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private Bundle extras;
        private boolean updateCurrent;

        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }

        public B setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return self();
        }

        public B setTag(String tag) {
            this.tag = tag;
            return self();
        }

        public B setRequiredNetwork(int requiredNetworkState) {
            return self();
        }

        public B setRequiresCharging(boolean requiresCharging) {
            return self();
        }

        public B setPersisted(boolean persisted) {
            return self();
        }

        public B setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return self();
        }

        public B setExtras(Bundle extras) {
            this.extras = extras;
            return self();
        }
    }
}
