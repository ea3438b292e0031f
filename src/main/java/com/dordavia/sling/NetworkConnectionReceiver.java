/*
 * Reacts to connectivity-change broadcasts by posting one fixed ServiceInvoker call onto a
 * BackgroundHandler rather than running it inside onReceive. Every received intent is logged
 * first, whatever its action.
 */
package com.dordavia.sling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.framework.core.logging.AppLogger;
import com.dordavia.sling.ui.ServiceInvoker;
import com.dordavia.sling.util.BackgroundHandler;

public class NetworkConnectionReceiver extends BroadcastReceiver {
    public NetworkConnectionReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.log(Log.DEBUG, "NetworkConnectionReceiver", "onReceive " + intent);

        //react to connection changes in the background
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            new BackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The call takes only literal arguments, so nothing from the intent is passed
                    // on.
                    ServiceInvoker.invokeService(9, 29, null);
                }
            }
            );
        }
    }
}
