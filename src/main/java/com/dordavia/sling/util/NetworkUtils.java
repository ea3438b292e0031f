/*
 * Two stateless helpers, each read separately, for the network state: isNetworkAvailable asks the
 * app context's connectivity service whether the active network is connected, and
 * getConnectionTypeName turns a network type and subtype pair into a short label. Neither keeps
 * state between calls.
 */
package com.dordavia.sling.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.dordavia.sling.UtterApp;

/**
 * Reachability checks against the system's active network.
 */
public class NetworkUtils {

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) UtterApp.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service gives no network info, so the check returns false instead
        // of throwing.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        // A network that exists but is not connected also counts as unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * "WIFI" for a Wi-Fi type, otherwise the name of the mobile network subtype, as written to the
     * connectivity log.
     */
    public static String getConnectionTypeName(int type, int subtype) {
        // Wi-Fi is checked first, so its subtype is never looked at.
        if (type == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        // Any type other than Wi-Fi is named by its subtype alone.
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "IDEN";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "EVDO_B";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "EHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "HSPAP";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "NR";
            // A subtype not listed above, including the unknown one, gives "UNKNOWN".
            default:
                return "UNKNOWN";
        }
    }
}
