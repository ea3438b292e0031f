package com.dordavia.sling;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Removes the app's notifications from the status bar: one by id when a chat session ends, all of
 * them when the user signs out.
 */
public class LocalCacheService {
    private static LocalCacheService instance;

    private final NotificationManager notificationManager;

    private LocalCacheService(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static synchronized LocalCacheService getInstance(Context context) {
        if (instance == null) {
            instance = new LocalCacheService(context.getApplicationContext());
        }
        return instance;
    }

    public void dismiss(int notificationId) {
        notificationManager.cancel(notificationId);
    }

    public void clear() {
        notificationManager.cancelAll();
    }
}
