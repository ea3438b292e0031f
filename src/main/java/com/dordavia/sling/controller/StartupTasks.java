package com.dordavia.sling.controller;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dordavia.sling.expert.R;
import com.dordavia.sling.ui.ScrSplash;
import com.dordavia.sling.ui.ServiceInvoker;
import com.dordavia.sling.util.NotificationHelper;
import com.dordavia.sling.util.StringUtils;
import com.framework.core.logging.AppLogger;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

/**
 * Work done once each start, and the local notifications: scheduled topic and engagement
 * reminders, and pushes that GcmController does not parse.
 */
public class StartupTasks {

    private static final StartupTasks instance = new StartupTasks();

    private StartupTasks() {
    }

    public static StartupTasks getInstance() {
        return instance;
    }

    /**
     * Runs at the end of UtterApp.initializeApp, after UtterApp listens on channel 3: asks it to
     * sync the server configurations (event 223), and schedules the next engagement reminder,
     * which does nothing until a signup date is stored.
     */
    public static void run() {
        ServiceInvoker.invokeService(3, 223, null);
        LoginController.getInstance().scheduleEngagementNotification();
    }

    /**
     * The id is the notification type, so a newer reminder of one type replaces the older one.
     */
    public void showTopicNotification(Context context, String url, String title, int id) {
        if (StringUtils.isNullOrEmpty(url)) {
            return;
        }
        notify(context, id, title, null, null, deepLinkIntent(context, Uri.parse(url), title));
    }

    public void showEngagementNotification(Context context, String title, Bitmap bitmap, Uri uri) {
        notify(context, new Random().nextInt(8999) + 1000, title, null, bitmap, deepLinkIntent(context, uri, title));
    }

    /**
     * Shows a push that carries a notification part. Tapping it opens the splash screen with the
     * push data and its title as extras.
     */
    public void handleRemoteMessage(Context context, RemoteMessage message) {
        RemoteMessage.Notification notification = message.getNotification();
        if (notification == null) {
            return;
        }
        String title = StringUtils.isNullOrEmpty(notification.getTitle())
                ? context.getString(R.string.app_name) : notification.getTitle();
        Intent intent = new Intent(context, ScrSplash.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle extras = new Bundle();
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            extras.putString(entry.getKey(), entry.getValue());
        }
        extras.putString("title", title);
        intent.putExtras(extras);
        AppLogger.log(Log.INFO, "StartupTasks", "Showing push notification : " + title);
        notify(context, new Random().nextInt(8999) + 1000, title, notification.getBody(), null, intent);
    }

    /**
     * Opens the link inside this app; when no screen of the app takes it, the splash screen
     * opens instead.
     */
    private Intent deepLinkIntent(Context context, Uri uri, String title) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(context.getPackageName());
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(context, ScrSplash.class);
            intent.setData(uri);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("title", title);
        return intent;
    }

    private void notify(Context context, int id, String title, String text, Bitmap largeIcon, Intent intent) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationHelper.CHANNEL_ID)
                .setSmallIcon(R.drawable.notificationicon)
                .setColor(context.getResources().getColor(R.color.primary))
                .setContentTitle(title)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent);
        if (text != null) {
            builder.setContentText(text);
        }
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationHelper.ensureChannel(context);
        notificationManager.notify(id, builder.build());
    }
}
