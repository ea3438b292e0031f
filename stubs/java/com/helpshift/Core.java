// Stand-in for the Helpshift SDK's Core (not served here; no support service is reached): installs the SDK in the app,
// keeps the identified user (in its own preferences, so across restarts until logout) and turns a support push into a
// notification that opens the conversation screen.
package com.helpshift;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.helpshift.exceptions.InstallException;
import com.helpshift.support.conversationform.ConversationActivity;

import java.util.Map;

public class Core {

    private static Application application;
    private static HelpshiftUser user;

    public static void install(Application application, String apiKey, String domainName, String appId)
            throws InstallException {
        if (TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(domainName) || TextUtils.isEmpty(appId)) {
            throw new InstallException("apiKey, domainName and appId are required");
        }
        Core.application = application;
        SharedPreferences stored = preferences();
        user = !stored.contains("identifier") ? null : new HelpshiftUser.Builder(stored.getString("identifier", null),
                stored.getString("email", null)).setName(stored.getString("name", null)).build();
    }

    public static void login(HelpshiftUser user) {
        Core.user = user;
        preferences().edit().putString("identifier", user.getIdentifier()).putString("email", user.getEmail())
                .putString("name", user.getName()).apply();
    }

    public static void logout() {
        user = null;
        preferences().edit().clear().apply();
    }

    private static SharedPreferences preferences() {
        return application.getSharedPreferences("helpshift", Context.MODE_PRIVATE);
    }

    /** The identified user, or null. */
    public static HelpshiftUser getUser() {
        return user;
    }

    /** A new message from support (its text in "alert"), shown as a notification. */
    public static void handlePush(Context context, Map<String, String> data) {
        if (application == null || data.get("alert") == null) {
            return;
        }
        Intent open = new Intent(context, ConversationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(data.get("alert"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify("helpshift", 1, builder.build());
    }
}
