// Stand-in for Glide 4's RequestManager: starts loads for one context and pauses or resumes them.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestManager {

    final Context context;
    private boolean paused;
    private final List<Runnable> pending = new ArrayList<>();

    RequestManager(Context context) {
        this.context = context;
    }

    public RequestBuilder<Drawable> load(String url) {
        return new RequestBuilder<>(this, url);
    }

    public RequestBuilder<Drawable> load(File file) {
        return new RequestBuilder<>(this, file);
    }

    public RequestBuilder<Drawable> load(Integer resourceId) {
        return new RequestBuilder<>(this, resourceId);
    }

    /** Loads asked for while paused wait until resumeRequests. */
    public synchronized void pauseRequests() {
        // Loads already started go on here, while Glide's pauseRequests also pauses requests in
        // progress.
        paused = true;
    }

    public void resumeRequests() {
        List<Runnable> toRun;
        synchronized (this) {
            paused = false;
            toRun = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable load : toRun) load.run();
    }

    synchronized boolean deferWhilePaused(Runnable load) {
        if (paused) pending.add(load);
        return paused;
    }
}
