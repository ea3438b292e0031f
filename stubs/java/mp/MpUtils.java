// Stand-in for the Fortumo SDK's MpUtils (vendor jar, not served here): payment status codes; no broadcast is sent.
package mp;

import android.app.Activity;

public class MpUtils {

    public static final int MESSAGE_STATUS_FAILED = 3;

    /** Payment status broadcasts come from the Fortumo service, which does not run here. */
    public static void enablePaymentBroadcast(Activity activity, String permission) {
    }
}
