/*
 * Runs GCM Network Manager tasks chosen by tag: a daily job that posts network refreshes to a
 * background handler, topic and engagement notifications built from the task extras, and a chained
 * app-usage analytics task that reschedules itself for set days. Notification tasks show nothing
 * when the extras are missing or the user's notification setting is off. Every path returns 0, the
 * library's success result, so the scheduler retries no task.
 */
package com.dordavia.sling.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.framework.core.logging.AppLogger;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.PaymentController;
import com.dordavia.sling.controller.StartupTasks;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.controller.UserSettingsController;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.SlingTaskHelper;
import com.dordavia.sling.util.StringUtils;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

public class SlingTaskService extends GcmTaskService {

    @Override
    public int onRunTask(TaskParams params) {
        String tag = params.getTag();
        switch (tag) {
            case "TASK_DAILY_NETWORK_JOB": {
                // This only posts the work; the task reports success before the network calls
                // finish.
                runDailyNetworkJobs();
            }
            break;
            case "TASK_TOPIC_NOTIFICATIONS_SHORT":
            case "TASK_TOPIC_NOTIFICATIONS_LONG": {

                Bundle extra = params.getExtras();
                // A null extras bundle or a disabled setting skips the notification with no
                // logging.
                if (extra != null)
                    if (UserSettingsController.getInstance().isUtterNotificationsEnabled2()) {

                        String url = extra.getString("DATA");
                        // Bundle.getInt returns 0 when ID is absent, so all such notifications use
                        // id 0.
                        int nId = (int) extra.getInt("ID");
                        String title = extra.getString("TITLE");

                        StartupTasks.getInstance()
                                .showTopicNotification(SlingTaskService.this, url, title, nId);
                    }
            }
            break;
            case "TASK_DAILY_ENGAGEMENT_NOTIFICATION":
                Bundle extra = params.getExtras();
                if (extra != null) {
                    if (UserSettingsController.getInstance().isUtterNotificationsEnabled2()) {
                        String data = extra.getString("DATA");
                        String title = extra.getString("TITLE");
                        int imageRes = extra.getInt("KEY_IMAGE_RES");
                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imageRes);
                        StartupTasks.getInstance()
                                .showEngagementNotification(SlingTaskService.this, title, bitmap, Uri.parse(data));
                        // The next engagement notification is scheduled only after one is shown,
                        // so missing extras or a disabled setting end this chain.
                        LoginController.getInstance().scheduleEngagementNotification();
                    }
                }
                break;

            case "TASK_APP_USAGE_ACTIVITY_EVENT": {
                // The pending task is cancelled first, so the chain continues only if a case below
                // schedules it again.
                SlingTaskHelper.cancelTask(getApplicationContext(), "TASK_APP_USAGE_ACTIVITY_EVENT");
                int dayCounter = SettingsManager.getInstance().getInt("APP_USAGE_ACTIVITY_DAY_COUNT", 0);
                // Days 1 through 6 each report, then every seventh day up to 84; for example a
                // counter of 3 or 14 logs the day and schedules the next run, while 0, 8 or 85
                // return without rescheduling, which ends the chain.
                switch (dayCounter) {

                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        AppLogger.log(Log.DEBUG, "SlingTaskService", "Sending app usage days activity count event for Day : " + dayCounter);
                        AnalyticsHelper.logAppUsageDays(getApplicationContext(), dayCounter);
                        // The counter is not changed here; its current value is passed to the
                        // helper that schedules the next run.
                        SlingTaskHelper.scheduleAppUsageActivityTask(getApplicationContext(), dayCounter);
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
                        AppLogger.log(Log.DEBUG, "SlingTaskService", "Sending app usage activity days count event for Day : " + dayCounter);
                        AnalyticsHelper.logAppUsageDays(getApplicationContext(), dayCounter);
                        SlingTaskHelper.scheduleAppUsageActivityTask(getApplicationContext(), dayCounter);
                        break;
                    default:
                        return 0;
                }
            }
            return 0;
            default:
                break;
        }
        return 0;
    }

    /**
     * Posts the daily refreshes to a background handler in a fixed order, using the user name from
     * the session as the token for the payment config request.
     */
    private void runDailyNetworkJobs() {
        new BackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                AppLogger.log(Log.DEBUG, "SlingTaskService", "Commencing Daily Network Jobs");
                String authToken = UserSession.getInstance().getUserName();
                // Payment config and plans are fetched only when the session has a user name; the
                // catalogue update and group config requests run in every case.
                if (StringUtils.isNotBlank(
                        authToken)) {
                    AppLogger.log(Log.DEBUG, "SlingTaskService",
                            "Daily Net Job :getPaymentConfigFromServer");
                    PaymentController.getInstance().fetchPaymentConfig(authToken);
                }
                if (!StringUtils.isNullOrEmpty(authToken)) {
                    AppLogger.log(Log.DEBUG, "SlingTaskService",
                            "Daily Net Job :getPlansAndSubscriptions");
                    SubscriptionController.getInstance().fetchPlansOnce();
                }
                AppLogger.log(Log.DEBUG, "SlingTaskService",
                        "Daily Net Job :updateCatalogue");
                CatalogueController.getInstance().requestCatalogueUpdate();
                // Payment history also needs free sessions left in the subscription state.
                if (!StringUtils.isNullOrEmpty(authToken) &&
                        SubscriptionController.getInstance().hasFreeSessionsLeft()) {
                    AppLogger.log(Log.DEBUG, "SlingTaskService",
                            "Daily Net Job :doGetPaymentHistory");
                    PaymentController.getInstance().fetchPaymentHistory();
                }

                AppLogger.log(Log.DEBUG, "SlingTaskService",
                        "Daily Net Job :doGetUserGroupConfiguration");
                CatalogueController.getInstance().requestGroupConfig();
            }
        });
    }
}
