/*
 * Listens for the boot broadcast and only writes a debug log entry; nothing is scheduled or
 * started here.
 */
package com.dordavia.sling.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.framework.core.logging.AppLogger;

public class OnBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		AppLogger.log(Log.DEBUG, "OnBootReceiver");
	}

}
