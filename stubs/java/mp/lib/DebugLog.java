// Stand-in for the Fortumo SDK's DebugLog (vendor jar, not served here): writes to the Android log.
package mp.lib;

import android.util.Log;

public class DebugLog {

    public static void logError(String message) {
        Log.e("Fortumo", message);
    }

    public static void logInfo(String message) {
        Log.i("Fortumo", message);
    }

    public static void logException(Exception e) {
        Log.e("Fortumo", "exception", e);
    }
}
