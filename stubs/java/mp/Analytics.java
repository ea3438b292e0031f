// Stand-in for the Fortumo SDK's Analytics: events go to the debug log; the user id is the device's Android id.
package mp;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.util.HashMap;

public class Analytics {

    public static void log(String message) {
        Log.d("FortumoAnalytics", message);
    }

    public static void logEvent(String name, HashMap<String, String> params) {
        Log.d("FortumoAnalytics", name + " " + params);
    }

    public static String getUserId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
