/*
 * Schedules and cancels background work through GcmNetworkManager: a daily periodic network job,
 * one-off notification tasks that carry a deep link, title and type in their extras to
 * SlingTaskService, a stepped app-usage tracking task, and a trial-expiry reminder run by
 * SubscriptionExpiryService. Each scheduling method checks that GcmNetworkManager returned an
 * instance before scheduling, and only logs when it did not. Every task is persisted and built
 * with update-current, so scheduling again under an existing tag replaces that task instead of
 * adding a second one. Execution windows are given in seconds from now, worked out from fixed
 * offsets or from wall-clock targets read through Calendar.
 */
package com.dordavia.sling.util;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.framework.core.logging.AppLogger;
import com.dordavia.sling.model.UtterNotificationData;
import com.dordavia.sling.service.SlingTaskService;
import com.dordavia.sling.service.SubscriptionExpiryService;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.PeriodicTask;

import java.util.Calendar;

/**
 * Helper class to interact with Task scheduling service
 */
public class SlingTaskHelper {
    /**
     * Cancel
     */
    public static void cancelTask(Context context, String tag) {
        // Only a task with this tag registered for SlingTaskService is cancelled; tasks scheduled
        // for SubscriptionExpiryService are not reached by this method.
        GcmNetworkManager gcmNetworkManager = GcmNetworkManager.getInstance(context);
        if(gcmNetworkManager != null) {
            gcmNetworkManager.cancelTask(tag, SlingTaskService.class);
            AppLogger.log(Log.INFO, "SlingTaskHelper", "Canceled task : " + tag);
        } else {
            AppLogger.log(Log.INFO, "SlingTaskHelper", "Failed to cancel task : " + tag);
        }
    }

    /**
     * Cancels all the tasks of a particular Service
     */
    public static void cancelAllTasks(Context context, Class<? extends GcmTaskService> serviceClass) {
        // Removes every task of the given service class, whatever its tag; for example, passing
        // SubscriptionExpiryService clears all reminders scheduled by
        // scheduleSubscriptionExpiryTask.
        GcmNetworkManager gcmNetworkManager = GcmNetworkManager.getInstance(context);
        if (gcmNetworkManager != null) {
            gcmNetworkManager.cancelAllTasks(serviceClass);
            AppLogger.log(Log.INFO, "SlingTaskHelper", "Canceled all tasks");
        } else {
            AppLogger.log(Log.INFO, "SlingTaskHelper", "Failed to cancel all tasks");
        }
    }

    /**
     * General purpose daily network activity task
     */
    public static void scheduleDailyNetworkJob(Context context) {
        // -1 marks a job that has never been scheduled; the timestamp is written only after a
        // successful schedule call, so a missing manager leaves it unchanged and the next call
        // tries again.
        long lastRun = SettingsManager.getInstance().getLong("LAST_DAILY_NETWORK_JOB_TS", -1L);
        // 86400000 ms is one day, so the periodic task is registered again at most about once a
        // day; for example, a call 20 hours after the last registration does nothing.
        boolean dayElapsed = System.currentTimeMillis() - lastRun > 86400000L;
        if(lastRun == -1 || dayElapsed) {
            // Start of daily network job
            AppLogger.log(Log.DEBUG, "SlingTaskHelper", "Setting Daily Network Job Task");
            GcmNetworkManager mGcmNetworkManager = GcmNetworkManager.getInstance(context);
            // Daily
            if(mGcmNetworkManager != null) {
                PeriodicTask.Builder builder = new PeriodicTask.Builder();
                PeriodicTask periodicTask = builder.setService(SlingTaskService.class)
                        .setTag("TASK_DAILY_NETWORK_JOB")
                        .setPeriod(86400L) // one day, in seconds
                        .setRequiredNetwork(0) // connected network
                        .setPersisted(true)
                        .setUpdateCurrent(true)
                        .build();
                // Update-current with the same tag replaces the earlier registration, so
                // registering again each day does not stack duplicate periodic jobs.
                mGcmNetworkManager.schedule(periodicTask);
                SettingsManager.getInstance().putLong("LAST_DAILY_NETWORK_JOB_TS", System.currentTimeMillis());
                AppLogger.log(Log.INFO, "SlingTaskHelper", "Added : TASK_DAILY_NETWORK_JOB");
            } else {
                AppLogger.log(Log.INFO, "SlingTaskHelper", "Failed to add : TASK_DAILY_NETWORK_JOB");
            }
            // End of Daily network job
        }
    }

    /**
     * Builds a deep link from the notification data and schedules a one-off SlingTaskService task
     * whose delay depends on notificationType, moving it to 11:01 the next morning when its window
     * would end after 21:00 today. Types 1004 and 1005 share a tag, so a newer one replaces a
     * pending one, and other types keep the 0 to 5 second window.
     */
    public static void addBotTopicNotificationTask(Context context, UtterNotificationData notificationData, int notificationType){
        GcmNetworkManager mGcmNetworkManager = GcmNetworkManager.getInstance(context);
        if(mGcmNetworkManager != null) {
            OneoffTask.Builder builder = new OneoffTask.Builder();
            long minWindow = 0;
            long maxWindow = 5;

            // schedule a task
            String TASK_TAG = "";
            Bundle bundle = new Bundle();

            // Key Deep Link
            Uri mDeepLink;

            // Update the deeplink URL and append it as extra;
            String taskUrl = notificationData.getNotificationAction();
            Uri mBaseUrl = Uri.parse(taskUrl);
            Uri.Builder mDeepLinkBuilder = new Uri.Builder();

            // Only the scheme, authority and path are copied, so any query or fragment in the
            // incoming action URL is dropped and replaced by the parameters appended below.
            mDeepLinkBuilder.scheme(mBaseUrl.getScheme());
            mDeepLinkBuilder.authority(mBaseUrl.getAuthority());
            mDeepLinkBuilder.path(mBaseUrl.getPath());

            if(StringUtils.isNotBlank(notificationData.getAnalyticTag())) {
                mDeepLinkBuilder.appendQueryParameter("anl_tag", notificationData.getAnalyticTag());
            }

            // The raw action string is matched exactly, so only these URLs, written with no query,
            // get the whole notification serialized as JSON in a payload parameter.
            switch (taskUrl) {
                case "helpshift://app.example/bot":
                case "helpshift://app.example/course":
                case "helpshift://app.example/catalogue_payment":
                    mDeepLinkBuilder.appendQueryParameter("payload", JsonUtils.toJson(notificationData));
                    break;
                default:
                    break;
            }


            // Each case sets the window in seconds; for example, 1004 gives 7200 to 7260, which is
            // two hours plus one minute of spread.
            switch (notificationType){
                case 1004:
                    mDeepLink = mDeepLinkBuilder.build();
                    TASK_TAG = "TASK_TOPIC_NOTIFICATIONS_SHORT";
                    minWindow = 7200;
                    maxWindow = 7260;
                    // The type passed on in the extras becomes 1005, so a 1004 request is
                    // delivered under ID 1005.
                    notificationType = 1005;

                    break;
                case 1005:
                    mDeepLink = mDeepLinkBuilder.build();
                    TASK_TAG = "TASK_TOPIC_NOTIFICATIONS_SHORT";
                    minWindow = 21600;
                    maxWindow = 21660;

                    break;
                case 1006 :
                    mDeepLink = mDeepLinkBuilder.build();
                    TASK_TAG = "TASK_TOPIC_NOTIFICATIONS_LONG";
                    minWindow = 43200;
                    maxWindow = 43260;

                    break;
                default:
                    mDeepLink = mDeepLinkBuilder.build();
                    break;
            }


            // Start - Schedule the task
            // Calculate delay - taking the scheduled time into consideration
            long delaySeconds = minWindow;
            long bufferSeconds = maxWindow;

            // Today at 21:00:00 in the device's default time zone; the milliseconds keep their
            // current value.
            Calendar allowedStartTimeCal = Calendar.getInstance();
            allowedStartTimeCal.set(Calendar.HOUR_OF_DAY, 21);
            allowedStartTimeCal.set(Calendar.MINUTE, 0);
            allowedStartTimeCal.set(Calendar.SECOND, 0);
            long allowedStartTime = allowedStartTimeCal.getTimeInMillis();

            // The latest end of the window is compared with 21:00. At 20:00, type 1005 (21660 s,
            // about six hours) would end after 21:00, so the delay becomes the time to 11:01
            // tomorrow: 54060 s, with a window of 54060 to 54120. At 10:00, type 1004 ends near
            // 12:01 and keeps 7200 to 7260.
            if(System.currentTimeMillis() + (maxWindow * 1000) > allowedStartTime) {
                // time is already beyond the allotted maximum time
                // Delay it till 11:01:00 am next day
                Calendar nextAllowedStartTimeCal = Calendar.getInstance();
                nextAllowedStartTimeCal.add(Calendar.DAY_OF_YEAR, 1);
                nextAllowedStartTimeCal.set(Calendar.HOUR_OF_DAY, 11);
                nextAllowedStartTimeCal.set(Calendar.MINUTE, 1);
                nextAllowedStartTimeCal.set(Calendar.SECOND, 0);
                delaySeconds = (nextAllowedStartTimeCal.getTimeInMillis() - System.currentTimeMillis()) / 1000;
                bufferSeconds = delaySeconds + 60; // 1 minute is added as buffer
            }

            // These extras travel with the task to SlingTaskService: the possibly changed type
            // under ID, the rebuilt deep link under DATA and the title under TITLE.
            bundle.putInt("ID", notificationType);
            bundle.putString("DATA", mDeepLink.toString());
            bundle.putString("TITLE", notificationData.getTitle());

            OneoffTask dailyEngagementNotTask = builder.setService(SlingTaskService.class)
                    .setTag(TASK_TAG)
                    .setExecutionWindow(delaySeconds, bufferSeconds)
                    .setRequiredNetwork(2) // any network
                    .setRequiresCharging(false)
                    .setPersisted(true)
                    .setUpdateCurrent(true)
                    .setExtras(bundle)
                    .build();
            GcmNetworkManager.getInstance(context).schedule(dailyEngagementNotTask);
            AppLogger.log(Log.INFO, "SlingTaskHelper", "Added task : " + TASK_TAG);
        } else {
            AppLogger.log(Log.INFO, "SlingTaskHelper", "Failed to add task for addBotTopicNotificationTask : ");
        }
    }

    /**
     * Schedules one notification task under a single fixed tag, so each call replaces the pending
     * one. allowedStartTime is an absolute time in epoch milliseconds, and the delay is its
     * distance from now; for example, a target 30 minutes ahead gives a window of 1800 to 1860
     * seconds.
     */
    public static void addDailyEngagementNotificationTask(Context context, String notificationTitle, int notificationIcon, String analyticTag, long allowedStartTime, String notificationUrl) {
        // Key Deep Link
        Uri mDeepLink;

        // Update the deeplink URL and append it as extra;
        String taskUrl = notificationUrl;
        Uri mBaseUrl = Uri.parse(taskUrl);
        Uri.Builder mDeepLinkBuilder = new Uri.Builder();

        // As in addBotTopicNotificationTask, only the scheme, authority and path survive, and
        // anl_tag is the only query parameter that can be added.
        mDeepLinkBuilder.scheme(mBaseUrl.getScheme());
        mDeepLinkBuilder.authority(mBaseUrl.getAuthority());
        mDeepLinkBuilder.path(mBaseUrl.getPath());

        if(StringUtils.isNotBlank(analyticTag)) {
            mDeepLinkBuilder.appendQueryParameter("anl_tag", analyticTag);
        }
        mDeepLink = mDeepLinkBuilder.build();


        // Calculate delay - taking the scheduled time into consideration
        long delaySeconds = Math.abs(allowedStartTime - System.currentTimeMillis()) / 1000;
        long bufferSeconds = delaySeconds + 60; // 1 minute is added as buffer

        // schedule a task
        String TASK_TAG = "TASK_DAILY_ENGAGEMENT_NOTIFICATION";
        Bundle bundle = new Bundle();
        bundle.putString("TITLE", notificationTitle);
        // The icon resource id travels under KEY_IMAGE_RES alongside the title and the deep link.
        bundle.putInt("KEY_IMAGE_RES", notificationIcon);
        bundle.putString("DATA", mDeepLink.toString());

        GcmNetworkManager mGcmNetworkManager = GcmNetworkManager.getInstance(context);
        if(mGcmNetworkManager != null) {
            OneoffTask.Builder builder = new OneoffTask.Builder();
            OneoffTask dailyEngagementNotTask = builder.setService(SlingTaskService.class)
                    .setTag(TASK_TAG)
                    .setExecutionWindow(delaySeconds, bufferSeconds)
                    .setRequiredNetwork(2) // any network
                    .setRequiresCharging(false)
                    .setPersisted(true)
                    .setUpdateCurrent(true)
                    .setExtras(bundle)
                    .build();
            GcmNetworkManager.getInstance(context).schedule(dailyEngagementNotTask);
            AppLogger.log(Log.INFO, "SlingTaskHelper", "Added task : " + TASK_TAG);
        } else {
            AppLogger.log(Log.INFO, "SlingTaskHelper", "Failed to add task : " + TASK_TAG);
        }
    }

    /**
     * Add a Task for Tracking App Usage Activity
     */
    public static void scheduleAppUsageActivityTask(Context context, int appUsageActivityCount) {
        // A minWindow of zero means no task is scheduled; only the matched cases below set it.
        long minWindow = 0;
        long maxWindow = 0;

        // The count for the next call is stored ahead. Counts 0 to 6 step by one, then 7, 14 and
        // so on through 84 step by seven; for example, 6 stores 7 and 7 stores 14. Any other
        // value, such as 8, 91 or a negative one, matches no case, so nothing is stored or
        // scheduled, and the chain stops after 84 stores 91.
        switch (appUsageActivityCount) {
            case 0:
                // The first run waits until 00:00:10 tomorrow; for example, at 23:00:00 the delay
                // is 3610 seconds.
                Calendar allowedStartTimeCal = Calendar.getInstance();
                allowedStartTimeCal.add(Calendar.DAY_OF_YEAR, 1);
                allowedStartTimeCal.set(Calendar.HOUR_OF_DAY, 0);
                allowedStartTimeCal.set(Calendar.MINUTE, 0);
                allowedStartTimeCal.set(Calendar.SECOND, 10);
                long nowInMillis = Calendar.getInstance().getTimeInMillis();

                minWindow = (int)((allowedStartTimeCal.getTimeInMillis() - nowInMillis) / 1000);
                maxWindow = minWindow + 60;

                AppLogger.log(Log.DEBUG, "SlingTaskHelper", "appUsageActivityCount : " + appUsageActivityCount + "(" + minWindow + ")");
                // The next count is saved before the manager check, so it advances even when the
                // task is not scheduled.
                SettingsManager.getInstance().putInt("APP_USAGE_ACTIVITY_DAY_COUNT", (appUsageActivityCount + 1));
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                // Counts 1 to 6 run one day apart.
                minWindow = 86400;
                maxWindow = minWindow + 60;

                AppLogger.log(Log.DEBUG, "SlingTaskHelper", "appUsageActivityCount : " + appUsageActivityCount + "(" + minWindow + ")");
                SettingsManager.getInstance().putInt("APP_USAGE_ACTIVITY_DAY_COUNT", (appUsageActivityCount + 1));
                break;
            case 7:
            case 14:
            case 21:
            case 28:
            case 35:
            case 42:
            case 49:
            case 56:
            case 63:
            case 70:
            case 77:
            case 84:
                // 604800 seconds, one week, between the weekly steps.
                minWindow = 86400 * 7;
                maxWindow = minWindow + 60;

                AppLogger.log(Log.DEBUG, "SlingTaskHelper", "appUsageActivityCount : " + appUsageActivityCount + "(" + minWindow + ")");
                SettingsManager.getInstance().putInt("APP_USAGE_ACTIVITY_DAY_COUNT", (appUsageActivityCount + 7));
                break;
            default:
                break;
        }

        // Case 0 always targets a time later than now, so only the default case leaves zero here.
        if(minWindow != 0) {
            GcmNetworkManager mGcmNetworkManager = GcmNetworkManager.getInstance(context);
            if (mGcmNetworkManager != null) {
                OneoffTask.Builder builder = new OneoffTask.Builder();
                OneoffTask dailyEngagementNotTask = builder.setService(SlingTaskService.class)
                        .setTag("TASK_APP_USAGE_ACTIVITY_EVENT")
                        .setExecutionWindow(minWindow, maxWindow)
                        .setRequiredNetwork(2) // any network
                        .setRequiresCharging(false)
                        .setPersisted(true)
                        .setUpdateCurrent(true)
                        .build();
                GcmNetworkManager.getInstance(context).schedule(dailyEngagementNotTask);
                AppLogger.log(Log.INFO, "SlingTaskHelper", "Added task : TASK_APP_USAGE_ACTIVITY_EVENT");
            } else {
                AppLogger.log(Log.INFO, "SlingTaskHelper", "Failed to add task : TASK_APP_USAGE_ACTIVITY_EVENT");
            }
        }
    }

    /**
     * Start - Add a Task for Reminding the user to subscribe after trial period expires
     */
    public static void scheduleSubscriptionExpiryTask(Context context, long delayTillTrialExpiry, String tag) {
        // Calculate allowed run
        long delaySeconds = Math.abs(delayTillTrialExpiry - System.currentTimeMillis()) / 1000;
        // delayTillTrialExpiry is subtracted from the current time, so it is an absolute epoch
        // time in milliseconds; for example, an expiry two hours ahead gives 7200 seconds and a
        // window ending 300 seconds later, at 7500.
        long bufferSeconds = delaySeconds + 300; // 5 minutes is added as buffer

        // The caller's tag identifies the reminder: a repeat call with the same tag replaces the
        // pending one, while different tags coexist. These tasks run in SubscriptionExpiryService
        // and need a connected network.
        if(GcmNetworkManager.getInstance(context) != null) {
            OneoffTask subscriptionExpiryTask = new OneoffTask.Builder()
                    .setService(SubscriptionExpiryService.class)
                    .setTag(tag)
                    .setExecutionWindow(delaySeconds, bufferSeconds)
                    .setRequiredNetwork(0) // connected network
                    .setRequiresCharging(false)
                    .setPersisted(true)
                    .setUpdateCurrent(true)
                    .build();
            GcmNetworkManager.getInstance(context).schedule(subscriptionExpiryTask);
            AppLogger.log(Log.INFO, "SlingTaskHelper", "Added task : " + tag);
        } else {
            AppLogger.log(Log.INFO, "SlingTaskHelper", "Failed to add task : " + tag);
        }
    }
    // End - Add a Task for Reminding the user to subscribe after trial period expires
}
