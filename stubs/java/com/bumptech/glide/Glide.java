// Stand-in for Glide 4 (com.github.bumptech.glide, not served here): the entry point, Glide.with(Context).
package com.bumptech.glide;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public class Glide {

    private static final Map<Context, RequestManager> managers = new WeakHashMap<>();

    /** One manager per context, so that pauseRequests/resumeRequests reach the requests of that screen. */
    public static synchronized RequestManager with(Context context) {
        RequestManager manager = managers.get(context);
        if (manager == null) {
            manager = new RequestManager(context);
            managers.put(context, manager);
        }
        return manager;
    }
}
