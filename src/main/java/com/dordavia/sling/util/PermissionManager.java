package com.dordavia.sling.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

/**
 * The runtime permissions the app asks for, and whether the user has denied each group for good
 * ("don't ask again"), which is kept in settings.
 */
public class PermissionManager {
    public static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};
    public static final String[] AUDIO_PERMISSIONS = {Manifest.permission.RECORD_AUDIO};

    private static final PermissionManager instance = new PermissionManager();

    private PermissionManager() {
    }

    public static PermissionManager getInstance() {
        return instance;
    }

    private static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public boolean hasStoragePermission(Context context) {
        return hasPermissions(context, STORAGE_PERMISSIONS);
    }

    public boolean hasAudioPermission(Context context) {
        return hasPermissions(context, AUDIO_PERMISSIONS);
    }

    /**
     * What the live video chat asks for before it starts (request code 1): storage. The camera
     * screen and the mic ask for their own permissions when used.
     */
    public boolean hasRequiredPermissions(Context context) {
        return hasStoragePermission(context);
    }

    /**
     * True when a permission request returned results and all of them are grants.
     */
    public boolean isGranted(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public boolean isStoragePermanentlyDenied() {
        return SettingsManager.getInstance().getBoolean("STORAGE_PERMISSION_PERMANENTLY_DENIED", false);
    }

    public void setStoragePermanentlyDenied(boolean denied) {
        SettingsManager.getInstance().putBoolean("STORAGE_PERMISSION_PERMANENTLY_DENIED", denied);
    }

    public boolean isCameraPermanentlyDenied() {
        return SettingsManager.getInstance().getBoolean("CAMERA_PERMISSION_PERMANENTLY_DENIED", false);
    }

    public void setCameraPermanentlyDenied(boolean denied) {
        SettingsManager.getInstance().putBoolean("CAMERA_PERMISSION_PERMANENTLY_DENIED", denied);
    }

    public boolean isAudioPermanentlyDenied() {
        return SettingsManager.getInstance().getBoolean("AUDIO_PERMISSION_PERMANENTLY_DENIED", false);
    }

    public void setAudioPermanentlyDenied(boolean denied) {
        SettingsManager.getInstance().putBoolean("AUDIO_PERMISSION_PERMANENTLY_DENIED", denied);
    }

    /**
     * Opens this app's page in the system settings, where denied permissions can be granted.
     */
    public void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
