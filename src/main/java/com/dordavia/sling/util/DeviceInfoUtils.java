package com.dordavia.sling.util;

import android.provider.Settings;

import com.dordavia.sling.UtterApp;

public class DeviceInfoUtils {

    /**
     * The device's ANDROID_ID.
     */
    public static String getDeviceId() {
        return Settings.Secure.getString(UtterApp.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
