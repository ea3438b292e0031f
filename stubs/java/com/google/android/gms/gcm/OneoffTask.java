// Stand-in for GCM Network Manager's OneoffTask: runs once, when its execution window opens.
package com.google.android.gms.gcm;

public class OneoffTask extends Task {

    private OneoffTask(Builder builder) {
        super(builder, builder.windowStartSeconds);
    }

    public static class Builder extends Task.Builder<Builder> {
        private long windowStartSeconds;

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            this.windowStartSeconds = windowStartSeconds;
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
