// Stand-in for GCM Network Manager's GcmTaskService: runs onRunTask off the main thread for each started task.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {

    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";

    public abstract int onRunTask(TaskParams params);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && SERVICE_ACTION_EXECUTE_TASK.equals(intent.getAction())) {
            TaskParams params = new TaskParams(intent.getStringExtra("tag"), intent.getBundleExtra("extras"));
            new Thread(() -> {
                // The returned result is ignored here, so RESULT_RESCHEDULE does not run the task
                // again as it would under GCM.
                onRunTask(params);
                stopSelf(startId);
            }, "gcm-task-" + params.getTag()).start();
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
