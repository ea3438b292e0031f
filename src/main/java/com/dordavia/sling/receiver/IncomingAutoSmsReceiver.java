/*
 * Handles the Play services SMS Retriever broadcast: on a success status it takes the message body
 * and extracts a verification code, and when one is found it stores the code in settings and
 * triggers a service call; a timeout status is only logged.
 */
package com.dordavia.sling.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.framework.core.logging.AppLogger;
import com.dordavia.sling.ui.ServiceInvoker;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.SmsCodeParser;
import com.dordavia.sling.util.StringUtils;
import com.google.android.gms.common.api.Status;

public class IncomingAutoSmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if ("com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction())) {
			Bundle extras = intent.getExtras();
			Status status = (Status) extras.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS");

			// Status codes other than success and timeout match no case, so the broadcast is
			// ignored.
			switch(status.getStatusCode()) {
			case 0: // success
				String smsBody = (String) extras.get("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");

				AppLogger.log(Log.DEBUG, "IncomingAutoSmsReceiver", "OTP msg received");

				String code = SmsCodeParser.extractCode(smsBody);
				
				// A null or empty parse result stores nothing and makes no service call.
				if(!StringUtils.isNullOrEmpty(code)) {


					SettingsManager.getInstance().putString("MOBILE_NO_VERIFICATION_CODE_RECEIVED", code);
					ServiceInvoker.invokeService(8, 129, null);
				}

				break;
			case 15: // timeout
				AppLogger.log(Log.DEBUG, "IncomingAutoSmsReceiver", "OTP msg timeout");
				break;
			}

		}

	}

}
