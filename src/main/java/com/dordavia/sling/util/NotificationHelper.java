/*
 * Builds and posts the app's notifications on one channel. It keeps no state of its own.
 * showNotification first makes sure the channel exists, then fills a NotificationCompat builder
 * and hands the result to the system NotificationManager under the caller's id. ensureChannel is
 * static and public, so other code can create the channel without posting anything.
 */
package com.dordavia.sling.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.expert.R;

/**
 * Posts the app's system notifications.
 */
public class NotificationHelper {
    private static final NotificationHelper instance = new NotificationHelper();
    /**
     * The same id is used by the builder and by the created channel; the two must match for
     * notifications to show on Android O and later.
     */
    public static final String CHANNEL_ID = "notifications";

    private NotificationHelper() {
    }

    public static NotificationHelper getInstance() {
        return instance;
    }

    /**
     * A null text leaves the line out, a null icon shows none, and a color of -1 uses the app's
     * primary color. A later notification with the same id replaces this one.
     */
    public void showNotification(int id, String title, String text, Bitmap largeIcon, int color,
                                 boolean autoCancel, PendingIntent contentIntent) {
        Context context = UtterApp.appContext;
        // The channel is created before every post because on Android O and later a notification
        // whose channel does not exist is not shown. Creating a channel that already exists keeps
        // the user's settings for it.
        ensureChannel(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.notificationicon)
                .setColor(color == -1 ? context.getResources().getColor(R.color.primary) : color)
                .setContentTitle(title)
                .setAutoCancel(autoCancel)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(contentIntent);
        if (text != null) {
            builder.setContentText(text);
        }
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());
    }

    public static void ensureChannel(Context context) {
        // Before API 26 there are no channels, and the builder ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is named after the app's label and posts at default importance.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
    }
}
