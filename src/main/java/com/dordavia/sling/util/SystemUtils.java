/*
 * Wraps device and platform checks: Google Play services availability with a resolution dialog,
 * free and total space on the data partition, whether a package is installed, and opening an app
 * page in the Play Store app. The Play services dialog is held in one static field shared by
 * checkPlayServices, which creates and shows it, and dismissPlayServicesDialog, which dismisses
 * and clears it for a matching activity class, so at most one such dialog is tracked at a time.
 */
package com.dordavia.sling.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.framework.core.logging.AppLogger;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;

/**
 * Helper class for interacting with System utilities
 */
public class SystemUtils {
    // Google Play Services Dialog
    private static Dialog errorDialog;

    /**
     * Check for Play Services
     */
    public static boolean checkPlayServices(Activity activity) {
        // Returns true only when availability reports success. For a user-resolvable error it
        // shows a dialog unless a tracked one is already showing, and it returns false in either
        // case. The activity must implement DialogInterface.OnCancelListener, because it is cast
        // to one and receives the cancel callback.
        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        int result = googleApi.isGooglePlayServicesAvailable(activity);

        // 0 means success
        if (result != 0) {
            if(googleApi.isUserResolvableError(result)) {
                if(errorDialog == null || errorDialog.isShowing() == false) {
                    // Initialize the dialog only if it is required
                    DialogInterface.OnCancelListener onCancelCallback = (DialogInterface.OnCancelListener)activity;
                    errorDialog = googleApi.getErrorDialog(activity,
                                              result,
                                              9000,
                                              onCancelCallback);
                    errorDialog.setOnCancelListener(null);
                    errorDialog.setOnCancelListener(onCancelCallback);
                    errorDialog.show();
                }
            } else {
                AppLogger.log(Log.DEBUG, "SystemUtils", "This device is not supported for Google Play Services.");
            }
            return false;
        }

        return true;
    }

    public static void dismissPlayServicesDialog(Activity activity) {
        if(errorDialog != null) {
            // The dialog's context is unwrapped to its base context and its class compared with
            // the activity's class, so any instance of the same activity class dismisses the
            // dialog, while an activity of another class leaves it tracked.
            Context dialogContext = ((ContextWrapper)errorDialog.getContext()).getBaseContext();
            if(dialogContext.getClass() == activity.getClass()) {
                if(errorDialog.isShowing()) {
                    errorDialog.dismiss();
                }
                // Clearing the field lets the next checkPlayServices build a new dialog.
                errorDialog = null;
            }
        }
    }

    public static long getAvailableDataBytes() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // The block size and block counts are read as int and widened to long before they are
        // multiplied, so the product does not overflow on large partitions.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    public static long getTotalDataBytes() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    /**
     * Checks if the an Application is installed in the device or not
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        try {
            // A NameNotFoundException means the package is not installed; it is logged at error
            // level and false is returned.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.log(Log.ERROR, "SystemUtils", e.getMessage());
            return false;
        }
    }

    /**
     * Open Play store of the Application. Logs an error if it cannot be opened
     */
    public static void openPlayStore(Context context, String appPackageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
        // Restricting the intent to the store package gives no browser fallback: if that app is
        // absent, startActivity throws ActivityNotFoundException, which is only logged.
        intent.setPackage("com.android.vending");

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException activityNotFoundException) {
            AppLogger.log(Log.DEBUG, "SystemUtils", "error in opening " + appPackageName + " on playstore");
        }
    }
}
