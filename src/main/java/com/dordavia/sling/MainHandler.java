package com.dordavia.sling;

import android.os.Handler;
import android.os.Looper;

/**
 * The one Handler on the main thread, for work that must run there, such as starting timers.
 */
public class MainHandler extends Handler {
    private static final MainHandler instance = new MainHandler();

    private MainHandler() {
        super(Looper.getMainLooper());
    }

    public static MainHandler getInstance() {
        return instance;
    }
}
