/*
 * When the daily alarm broadcast arrives, the work is posted to a BackgroundHandler so it runs off
 * the receiver callback. It first resumes pending collection downloads if needed, then always ends
 * by handling the day's crash-report logs.
 */
package com.dordavia.sling.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.framework.core.logging.AppLogger;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.CollectionController;
import com.dordavia.sling.util.CrashReporter;
import com.dordavia.sling.util.BackgroundHandler;

public class DailyJobAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		new BackgroundHandler().post(new Runnable() {
			@Override
			public void run() {
				AppLogger.log(Log.DEBUG, "DailyJobAlarmReceiver", "Commencing Daily Jobs");
				// Downloads resume only when the user is not the default type and the collection
				// is not yet ready; otherwise this step is skipped.
				if(!UtterApp.isDefaultUserType && !CollectionController.getInstance().isCollectionReady()){
					AppLogger.log(Log.DEBUG, "DailyJobAlarmReceiver", "Daily Job :checkAndHandleCollectionsStatus");
					CollectionController.getInstance().resumePendingDownloads();
				}
				AppLogger.log(Log.DEBUG, "DailyJobAlarmReceiver", "Daily Job :handleDailyLogs");
				CrashReporter.handleDailyLogs();
			}
		});
	}

}
