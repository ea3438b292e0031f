// Stand-in for the Fortumo SDK's DeviceUtils: network, operator and SMS through the platform.
package mp.lib;

import android.app.PendingIntent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

public class DeviceUtils {

    public static boolean isOnline(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** True when background data is restricted for the app. */
    public static boolean isRestricted(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivity.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    /** MCC and MNC of the SIM's operator, empty without a SIM. */
    public static String getOperatorCode(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
    }

    public static void sendSms(String recipient, String message, PendingIntent sentIntent) {
        SmsManager.getDefault().sendTextMessage(recipient, null, message, sentIntent, null);
    }
}
