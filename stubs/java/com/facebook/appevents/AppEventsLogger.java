// Stand-in for the Facebook SDK's AppEventsLogger: events go to the debug log, nowhere else.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.GraphRequest;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {

    private static String userId;

    public static void activateApp(Context context) {
        Log.d("AppEventsLogger", "activateApp " + context.getClass().getSimpleName());
    }

    public static void deactivateApp(Context context) {
        Log.d("AppEventsLogger", "deactivateApp " + context.getClass().getSimpleName());
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void setUserID(String userID) {
        userId = userID;
    }

    public static void clearUserID() {
        userId = null;
    }

    /**
     * The callback is never called here, while the Facebook SDK sends the properties and hands the
     * outcome to it.
     */
    public static void updateUserProperties(Bundle parameters, GraphRequest.Callback callback) {
        Log.d("AppEventsLogger", "user " + userId + " properties " + parameters);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.d("AppEventsLogger", eventName + " " + parameters);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Log.d("AppEventsLogger", "purchase " + purchaseAmount + " " + currency + " " + parameters);
    }
}
