/*
 * Handles scheduled subscription-expiry tasks by posting a single plan fetch to a background
 * handler and reporting success at once; tags without the expiry marker are ignored but also
 * report success.
 */
package com.dordavia.sling.service;

import android.util.Log;

import com.framework.core.logging.AppLogger;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.util.BackgroundHandler;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

/**
 * Subscription expiry monitoring service implementation.
 */

public class SubscriptionExpiryService  extends GcmTaskService {
	
	@Override
	public int onRunTask(TaskParams params) {
		final String tag = params.getTag();
		// The check uses contains rather than equals, so any tag that includes the marker, such as
		// one with a suffix, is matched.
		if(tag.contains("TASK_SUBSCRIPTION_EXPIRY")){
			AppLogger.log(Log.INFO,"SubscriptionExpiryService", "onRunTask " + tag);
			runSubscriptionExpiryJob();
			return 0;
		}
		return 0;
	}
	
	private void runSubscriptionExpiryJob() {
		new BackgroundHandler().post(new Runnable() {
			@Override
			public void run() {
				SubscriptionController.getInstance().fetchPlansOnce();
			}
		});
	}
}
