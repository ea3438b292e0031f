// Stand-in for GCM Network Manager: an in-process scheduler that starts each task's GcmTaskService when its window opens.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Tasks wait on the main thread's Handler and start their service from this process, whereas GCM
 * hands them to Google Play services, which runs them for the app.
 */
public class GcmNetworkManager {

    private static GcmNetworkManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Pending runs, keyed by service class name and tag. */
    private final Map<String, Runnable> scheduled = new HashMap<>();

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new GcmNetworkManager(app != null ? app : context);
        }
        return instance;
    }

    /** A task whose service and tag are already scheduled replaces it only when it is set to update current. */
    public synchronized void schedule(Task task) {
        String key = task.serviceName + "/" + task.tag;
        Runnable old = scheduled.get(key);
        if (old != null) {
            if (!task.updateCurrent) return;
            handler.removeCallbacks(old);
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                synchronized (GcmNetworkManager.this) {
                    if (scheduled.get(key) != this) return;
                    if (task instanceof PeriodicTask) {
                        handler.postDelayed(this, task.firstDelaySeconds * 1000); // its period
                    } else {
                        scheduled.remove(key);
                    }
                }
                context.startService(new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                        .setClassName(context, task.serviceName)
                        .putExtra("tag", task.tag)
                        .putExtra("extras", task.extras));
            }
        };
        scheduled.put(key, run);
        // A one-off task runs exactly when its window opens here, whereas GCM may run it at any
        // point up to the window's end.
        handler.postDelayed(run, task.firstDelaySeconds * 1000);
    }

    public synchronized void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        Runnable run = scheduled.remove(service.getName() + "/" + tag);
        if (run != null) handler.removeCallbacks(run);
    }

    public synchronized void cancelAllTasks(Class<? extends GcmTaskService> service) {
        Iterator<Map.Entry<String, Runnable>> entries = scheduled.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, Runnable> entry = entries.next();
            if (entry.getKey().startsWith(service.getName() + "/")) {
                handler.removeCallbacks(entry.getValue());
                entries.remove();
            }
        }
    }
}
