// Stand-in for GCM Network Manager's PeriodicTask: runs once each period until cancelled.
package com.google.android.gms.gcm;

public class PeriodicTask extends Task {

    private PeriodicTask(Builder builder) {
        super(builder, builder.periodSeconds);
    }

    public static class Builder extends Task.Builder<Builder> {
        private long periodSeconds;

        public Builder setPeriod(long periodSeconds) {
            this.periodSeconds = periodSeconds;
            return this;
        }

        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
