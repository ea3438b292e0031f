package com.dordavia.sling;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.framework.core.events.EventManager;
import com.framework.core.events.EventListener;
import com.framework.core.logging.AppLogger;
import com.dordavia.sling.communication.S3FileTransferHelper;
import com.dordavia.sling.controller.AppConfigurationController;
import com.dordavia.sling.controller.BotDownloadController;
import com.dordavia.sling.controller.ChatController;
import com.dordavia.sling.util.CrashReporter;
import com.dordavia.sling.controller.FirebaseRemoteConfigController;
import com.dordavia.sling.controller.FirebaseStorylineController;
import com.dordavia.sling.controller.GooruEventsController;
import com.dordavia.sling.controller.StartupTasks;
import com.dordavia.sling.database2.MasterDatabase;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.receiver.DailyJobAlarmReceiver;
import com.dordavia.sling.util.FirebaseAuthHelper;
import com.dordavia.sling.util.HelpShiftHelper;
import com.dordavia.sling.util.PermissionManager;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.SlingTaskHelper;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.util.Calendar;

public class UtterApp extends androidx.multidex.MultiDexApplication implements LifecycleObserver, EventListener {
    public static Context appContext;
    public static String dataDirectory;
    public static boolean isDefaultUserType = true;
    public static boolean appInForeground;

    /**
     * Must run once per process, after appContext and dataDirectory are set. Each call registers
     * another network receiver, which would make every connectivity broadcast be handled twice.
     */
    public void initializeApp() {
        //Setup local database
        MasterDatabase.getInstance();

        ChatController.getInstance();
        S3FileTransferHelper.getInstance().registerNetworkReceiver(this);

        //true when the logged user type is the default type (1)
        isDefaultUserType = (SettingsManager.getInstance().getInt("LOGGED_USER_TYPE", 1) == 1);

        AppInitializer.init();

        //Schedule daily job
        scheduleDailyJob();

        if (getResources().getBoolean(R.bool.facebook_enabled)) {
            com.facebook.appevents.AppEventsLogger.activateApp(this);
        }

        initGooglePlayServices();
        EventManager.getInstance().getChannel(3)
                .register(this, 1000);

        // Signing out before authenticating makes each start begin from a fresh sign-in rather
        // than reusing the previous session.
        FirebaseAuthHelper.signOut();
        FirebaseAuthHelper.authenticate();

        FirebaseStorylineController.getInstance();
        GooruEventsController.getInstance();

        FirebaseRemoteConfigController.getInstance();

        HelpShiftHelper.getInstance().initialize(this);

        //start next download
        if (PermissionManager.getInstance().hasStoragePermission(this)) {
            BotDownloadController.getInstance().startNextDownload(null);
        }

        StartupTasks.run();

        //monitor network change
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the application, so it stays active for the whole process.
        registerReceiver(new NetworkConnectionReceiver(), filter);
    }

    /**
     * Initiate Google play service
     */
    private void initGooglePlayServices() {
        try {
            // Failures are only logged, so startup continues without Google Play Services.
            com.google.android.gms.security.ProviderInstaller.installIfNeeded(appContext);
        } catch (GooglePlayServicesRepairableException e) {
            AppLogger.log(Log.ERROR, "GooglePlayServicesRepairableException", "GooglePlayServicesRepairableException");
        } catch (GooglePlayServicesNotAvailableException e) {
            AppLogger.log(Log.ERROR, "SecurityException", "Google Play Services not available.");
        }
    }

    /**
     * Called when the application is starting, before any other application objects have been
     * created. Implementations should be as quick as possible (for example using lazy
     * initialization of state) since the time spent in this function directly impacts the
     * performance of starting the first activity, service, or receiver in a process. If you
     * override this method, be sure to call super.onCreate().
     */
    @Override
    public void onCreate() {
        super.onCreate();
        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());
        // Must be set before initializeApp(), because scheduleDailyJob() and
        // initGooglePlayServices() read appContext. AnalyticsHelper also reads it while its class
        // loads, so that class must not load before this line.
        UtterApp.appContext = this;
        dataDirectory = this.getApplicationInfo().dataDir;
        CrashReporter.getInstance().install(this);
        initializeApp();
        //Observe app foreground/background state
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Helper function to return the version code of the application
     *
     * @return the version code, or 0 if the package is not found
     */
    public static final int getVersionCode() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * schedule daily jobs and other such housekeeping triggers
     */
    private void scheduleDailyJob() {
        // Runs on every start. The same request code 0 and intent with FLAG_UPDATE_CURRENT give
        // the same PendingIntent, so the alarm is replaced rather than added twice.
        AlarmManager alarmMgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);

        // Set the alarm to start just after midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        //set to next day
        calendar.add(Calendar.DAY_OF_YEAR, 1);

        // Example: at 14:30 on the 5th, the first alarm is 00:01:00 on the 6th, then it repeats
        // every 86,400,000 ms (24 h).
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 1);
        calendar.set(Calendar.SECOND, 0);

        // Create an Intent to broadcast to the class that will do the work in future.
        Intent intent = new Intent(appContext, DailyJobAlarmReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        //repeat daily
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 86400000, alarmIntent);
        SlingTaskHelper.scheduleDailyNetworkJob(appContext);
    }

    /**
     * App wide event delegate for handling events generated from various parts of the app
     *
     * @param what Event Type
     * @param obj  Any data object that is relevant to the event; could be null
     * @return result code
     */
    @Override
    public int eventNotify(int what, Object obj) {
        // Only event 223 is acted on. Every event, handled or not, returns 3.
        switch (what) {
            case 223:
                AppLogger.log(Log.DEBUG, "UtterApp", "syncing app configurations");
                //sync server configurations after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //sync base URLs from server
                        AppConfigurationController.getInstance().syncBaseUrls();
                        //sync OTA update configurations
                        AppConfigurationController.getInstance().syncAppUpgrade();
                        AppConfigurationController.getInstance().syncStorageConfiguration(false);
                        AppConfigurationController.getInstance().syncLiveChatConfiguration();
                    }
                }, 1000);
                break;
        }

        return 3;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppBackgrounded() {
        // Static and false until the first ON_START, so code running before any activity starts
        // sees the app as backgrounded.
        appInForeground = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppForegrounded() {
        appInForeground = true;
    }

    public static boolean isAppInForeground() {
        return appInForeground;
    }


}
