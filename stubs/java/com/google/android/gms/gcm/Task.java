// Stand-in for GCM Network Manager's Task (play-services-gcm, not served here): what a scheduled task carries.
package com.google.android.gms.gcm;

import android.os.Bundle;

public abstract class Task {

    final String serviceName;
    final String tag;
    final Bundle extras;
    final boolean updateCurrent;

    Task(Class<? extends GcmTaskService> service, String tag, Bundle extras, boolean updateCurrent) {
        this.serviceName = service.getName();
        this.tag = tag;
        this.extras = extras;
        this.updateCurrent = updateCurrent;
    }

    /** Seconds from scheduling to the first run. */
    abstract long firstDelaySeconds();
}
