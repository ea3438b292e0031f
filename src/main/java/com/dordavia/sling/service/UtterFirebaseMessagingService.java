/*
 * Receives Firebase Cloud Messaging callbacks. Each data message is passed to the Helpshift helper
 * when its origin is helpshift, and in every case it is then forwarded to GcmController. Each new
 * token is stored in GcmController, whose handler is then initialised and notified, and live chat
 * user details are sent.
 */
package com.dordavia.sling.service;

import android.util.Log;

import com.framework.core.logging.AppLogger;
import com.dordavia.sling.controller.GcmController;
import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.util.HelpShiftHelper;
import com.dordavia.sling.util.StringUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class UtterFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Map<String, String> data = message.getData();
        // A missing message key gives null, which is forwarded as is.
        String msg = data.get("message");

        super.onMessageReceived(message);
        String origin = data.get("origin");
        // The blank check runs first, so a missing origin never reaches equals.
        if(StringUtils.isNotBlank(origin) && origin.equals("helpshift")) {
            HelpShiftHelper.getInstance().init(this, data);
        }

        GcmController.getInstance().onMessageReceived(this, message, from, msg);

    }

    @Override
    public void onNewToken(String token) {

        super.onNewToken(token);
        AppLogger.log(Log.DEBUG,"UtterFirebaseMessagingService", "FCM token fetched !! " + token);
        GcmController.getInstance().setDeviceToken(token);
        GcmController.getInstance().initHandler();
        GcmController.getInstance().onTokenReceived(token);

        LiveChatController.getInstance().sendUserDetails();
    }


}
