/*
 * Sends analytics to several sinks. The singleton keeps a list of AnalyticsTracker delegates and
 * forwards each interface call to every one of them in list order; screen start and end are also
 * sent to Firebase. The static log and set methods skip that list. They write straight to Firebase
 * Analytics, to Answers for sign-up, login and purchase, and to the Facebook app events logger
 * when the facebook_enabled resource was true at class load. Several of them add keys to the
 * caller's Bundle, so callers should not expect it back unchanged.
 */
package com.dordavia.sling.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.framework.core.logging.AppLogger;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.database.BotCompletionStore;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.catalogue.Catalogue;
import com.dordavia.sling.util.StringUtils;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;

public class AnalyticsHelper implements AnalyticsTracker {
    /**
     * Read once when the class loads, through UtterApp.appContext, so that context must be set
     * before anything touches this class. A later change to the resource is not seen.
     */
    private static final boolean facebookEnabled = UtterApp.appContext.getResources().getBoolean(R.bool.facebook_enabled);
    /**
     * The delegates every AnalyticsTracker method below forwards to; initTrackers fills it from
     * the constructor.
     */
    ArrayList<AnalyticsTracker> trackers;
    /**
     * Built eagerly at class load; static fields initialise in textual order, so facebookEnabled
     * is already set when the constructor runs.
     */
    private static final AnalyticsHelper instance = new AnalyticsHelper();

    private AnalyticsHelper() {
        trackers = new ArrayList<>();
        initTrackers();
    }

    public static AnalyticsHelper getInstance() {
        return instance;
    }

    /**
     * Only a Google Analytics tracker is registered, so trackEvent, trackScreen, endScreen,
     * restartSession and setUserId currently reach just that one. Any tracker added here is
     * reached by all of them.
     */
    private void initTrackers() {
        AnalyticsTracker googleTracker = new GoogleAnalyticsTracker();
        trackers.add(googleTracker);
    }

    @Override
    public void trackEvent(AnalyticsEvent event) {
        // Size is read once before the loop, so a tracker added while the loop runs would not be
        // called this time.
        if (trackers != null && !trackers.isEmpty()) {
            for (int i = 0, size = trackers.size(); i < size; i++) {
                trackers.get(i).trackEvent(event);
            }
        }
    }

    @Override
    public void trackScreen(Activity activity, String screenTag, AnalyticsEvent event) {
        if (trackers != null && !trackers.isEmpty()) {
            for (int i = 0, size = trackers.size(); i < size; i++) {
                trackers.get(i).trackScreen(activity, screenTag, event);
            }
        }

        // Runs after the tracker loop, not through the list. The event's screen name becomes the
        // Firebase screen name and screenTag the screen class override, so event must not be null.
        FirebaseAnalytics.getInstance(activity)
                .setCurrentScreen(activity, event.getScreenName(), screenTag);
    }

    @Override
    public void endScreen(Activity activity, String screenTag) {
        if (trackers != null && !trackers.isEmpty()) {
            for (int i = 0, size = trackers.size(); i < size; i++) {
                trackers.get(i).endScreen(activity, screenTag);
            }
        }

        // A null screen name clears the Firebase screen name while screenTag is still passed as
        // the class override.
        FirebaseAnalytics.getInstance(activity)
                .setCurrentScreen(activity, null, screenTag);
    }

    @Override
    public void restartSession() {
        if (trackers != null && !trackers.isEmpty()) {
            for (int i = 0, size = trackers.size(); i < size; i++) {
                trackers.get(i).restartSession();
            }
        }
    }

    @Override
    public void setUserId(String userId) {
        // Reaches only the tracker list; setUserIdentity is what sets the user on Facebook and
        // Firebase.
        if (trackers != null && !trackers.isEmpty()) {
            for (int i = 0, size = trackers.size(); i < size; i++) {
                trackers.get(i).setUserId(userId);
            }
        }
    }

    /**
     * The Facebook copy is taken before sign_up_method is added, so Facebook gets
     * fb_registration_method but not sign_up_method. The caller's own bundle then gains
     * sign_up_method and goes to Firebase and Answers.
     */
    public static void logSignUp(Context context, String method, Bundle bundle) {
        if (facebookEnabled) {
            Bundle fbParams = new Bundle(bundle);
            AppEventsLogger appEventsLogger = AppEventsLogger.newLogger(context);
            fbParams.putString("fb_registration_method", method);
            appEventsLogger.logEvent("fb_mobile_complete_registration", fbParams);
        }

        bundle.putString("sign_up_method", method);
        FirebaseAnalytics.getInstance(context).logEvent("sign_up", bundle);

        SignUpEvent signUpEvent = new SignUpEvent();
        signUpEvent.putMethod(method);
        signUpEvent.putSuccess(true);
        // Values are read with getString, so only String entries carry a value into the Answers
        // attributes.
        for (String key : bundle.keySet()) {
            signUpEvent.putCustomAttribute(key, bundle.getString(key));
        }
        Answers.getInstance().logSignUp(signUpEvent);
    }

    /**
     * Follows the same steps as logSignUp with the same key names, but logs under the name login
     * and sends an Answers LoginEvent.
     */
    public static void logLogin(Context context, String method, Bundle bundle) {
        if (facebookEnabled) {
            Bundle fbParams = new Bundle(bundle);
            AppEventsLogger appEventsLogger = AppEventsLogger.newLogger(context);
            fbParams.putString("fb_registration_method", method);
            appEventsLogger.logEvent("login", fbParams);
        }

        bundle.putString("sign_up_method", method);
        FirebaseAnalytics.getInstance(context).logEvent("login", bundle);

        LoginEvent loginEvent = new LoginEvent();
        loginEvent.putMethod(method);
        loginEvent.putSuccess(true);
        for (String key : bundle.keySet()) {
            loginEvent.putCustomAttribute(key, bundle.getString(key));
        }
        Answers.getInstance().logLogin(loginEvent);
    }

    /**
     * Adds catalogue_id to the caller's bundle before any sink runs, so Facebook, Firebase and
     * Answers all see it. A Payments event then goes through the tracker list.
     */
    public static void logPurchase(Context context, BigDecimal value, Currency currency, Bundle bundle) {

        //Add catalogue IDs
        ArrayList<Catalogue> list = CatalogueController.getInstance().getCatalogues();
        // getCatalogues() must return a non-null list. Only the first entry is used: catalogues 12
        // and 15 give catalogue_id "12".
        if (!list.isEmpty()) {
            bundle.putString("catalogue_id", "" + list.get(0).getCatalogueId());
        }

        if (facebookEnabled) {
            // Taken before the Firebase fields are built, so Facebook gets amount and currency
            // only as logPurchase arguments, not as bundle keys.
            Bundle fbParams = new Bundle(bundle);
            AppEventsLogger appEventsLogger = AppEventsLogger.newLogger(context);
            appEventsLogger.logPurchase(value, currency, fbParams);
        }

        //Firebase
        Bundle firebaseParams = new Bundle(bundle);
        // These keys go on a separate copy, which keeps currency, price and quantity out of the
        // caller's bundle and out of the Answers attributes below. Example: 4.99 in USD gives
        // currency "USD", price 4.99 and quantity 1.0.
        firebaseParams.putString("currency", currency.getCurrencyCode());
        firebaseParams.putDouble("price", value.doubleValue());
        firebaseParams.putDouble("quantity", 1);
        FirebaseAnalytics.getInstance(context).logEvent("ecommerce_purchase", firebaseParams);

        PurchaseEvent event = new PurchaseEvent();
        event.putItemPrice(value);
        event.putCurrency(currency);

        for (String key : bundle.keySet()) {
            event.putCustomAttribute(key, bundle.getString(key));
        }

        // Answers gets price and currency as typed fields, plus every bundle key, catalogue_id
        // included, as custom attributes.
        Answers.getInstance().logPurchase(event);

        //Google analytics
        AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder("Payments",
                "ACTION_PAYMENT_RESULT_RECEIVED", UtterApp.appContext.getString(R.string.anl_purchase_successful)).build());
    }

    /**
     * A null bundle is replaced by an empty one. Otherwise the caller's bundle is changed in
     * place, and that same object goes to Facebook when enabled and then to Firebase. The tracker
     * list is not used.
     */
    public static void logEvent(Context context, String eventName, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        //track user id
        bundle.putString("utter_user_id", UserSession.getInstance().getUserName());

        //track catalogue ID
        int catalogueId = CatalogueController.getInstance().getCurrentCatalogueId();
        // -1 is skipped; any other ID, for example 7, is stored as the string "7".
        if (catalogueId != -1) {
            bundle.putString("catalogue_id", "" + catalogueId);
        }

        if (facebookEnabled) {
            AppEventsLogger appEventsLogger = AppEventsLogger.newLogger(context);
            appEventsLogger.logEvent(eventName, bundle);
        }

        FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);
    }

    /**
     * Builds a fresh bundle, so unlike logEvent it changes nothing the caller owns. It adds the
     * same user and catalogue keys as logEvent, and sends the fixed event name to Facebook when
     * enabled and to Firebase.
     */
    public static void logPaymentScreenVisited(Context context, String arrivingFrom) {
        Bundle bundle = new Bundle();
        //track user id
        bundle.putString("utter_user_id", UserSession.getInstance().getUserName());

        //track catalogue ID
        int catalogueId = CatalogueController.getInstance().getCurrentCatalogueId();
        if (catalogueId != -1) {
            bundle.putString("catalogue_id", "" + catalogueId);
        }

        // arriving_from is added only when StringUtils.isNotBlank accepts the value.
        if (StringUtils.isNotBlank(arrivingFrom)) {
            bundle.putString("arriving_from", arrivingFrom);
        }

        if (facebookEnabled) {
            AppEventsLogger appEventsLogger = AppEventsLogger.newLogger(context);
            appEventsLogger.logEvent("payment_screen_visited", bundle);
        }

        FirebaseAnalytics.getInstance(context).logEvent("payment_screen_visited", bundle);
    }

    /**
     * A userId that StringUtils.isNotBlank rejects clears the identity: the Facebook user ID is
     * cleared, and the Firebase user property and user ID are set to null. Any other value is set
     * in both. The tracker list is left alone; setUserId handles that.
     */
    public static void setUserIdentity(Context context, String userId) {
        if (facebookEnabled) {
            if (StringUtils.isNotBlank(userId)) {
                AppEventsLogger.setUserID(userId);
            } else {
                AppEventsLogger.clearUserID();
            }
        }

        if (StringUtils.isNotBlank(userId)) {
            FirebaseAnalytics.getInstance(context).setUserProperty("utter_user_id", userId);
            FirebaseAnalytics.getInstance(context).setUserId(userId);
        } else {
            FirebaseAnalytics.getInstance(context).setUserProperty("utter_user_id", (String) null);
            FirebaseAnalytics.getInstance(context).setUserId(null);
        }
    }

    /**
     * Maps a day count to an event name and sends it with an empty bundle. Days 1 to 6 give
     * app_usage_day_N, and multiples of 7 from 7 to 84 give app_usage_week_(days/7), so 21 gives
     * app_usage_week_3.
     */
    public static void logAppUsageDays(Context context, int days) {
        Bundle bundle = new Bundle();

        String eventName = "app_usage_day_1";

        switch (days) {
            case 1:
                eventName = "app_usage_day_1";
                break;
            case 2:
                eventName = "app_usage_day_2";
                break;
            case 3:
                eventName = "app_usage_day_3";
                break;
            case 4:
                eventName = "app_usage_day_4";
                break;
            case 5:
                eventName = "app_usage_day_5";
                break;
            case 6:
                eventName = "app_usage_day_6";
                break;
            case 7:
                eventName = "app_usage_week_1";
                break;
            case 14:
                eventName = "app_usage_week_2";
                break;
            case 21:
                eventName = "app_usage_week_3";
                break;
            case 28:
                eventName = "app_usage_week_4";
                break;
            case 35:
                eventName = "app_usage_week_5";
                break;
            case 42:
                eventName = "app_usage_week_6";
                break;
            case 49:
                eventName = "app_usage_week_7";
                break;
            case 56:
                eventName = "app_usage_week_8";
                break;
            case 63:
                eventName = "app_usage_week_9";
                break;
            case 70:
                eventName = "app_usage_week_10";
                break;
            case 77:
                eventName = "app_usage_week_11";
                break;
            case 84:
                eventName = "app_usage_week_12";
                break;
            // Any other count, such as 10 or 0, keeps the initial name app_usage_day_1.
            default:
                //do nothing
                break;
        }

        // The raw days value is logged beside the chosen name, so counts that fell through to the
        // default can be told apart in the log.
        AppLogger.log(Log.DEBUG, "AnalyticsHelper", "Sending app usage days activity count event : " + eventName + "(" + days + ")");

        if (facebookEnabled) {
            AppEventsLogger appEventsLogger = AppEventsLogger.newLogger(context);
            appEventsLogger.logEvent(eventName, bundle);
        }

        FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);
    }

    /**
     * Both counts are taken for the current user name with -1 as the second argument. Facebook
     * gets them as integer user properties, and Firebase gets them as strings, so 3 becomes "3".
     */
    public static void logBotStats(Context context) {
        int botsAttempted = BotCompletionStore.getInstance().getAttemptedCount(UserSession.getInstance().getUserName(), -1);
        int botsCompleted = BotCompletionStore.getInstance().getCompletedBotCount(UserSession.getInstance().getUserName(), -1);

        if (facebookEnabled) {
            Bundle fbParams = new Bundle();
            fbParams.putInt("bots_attempted", botsAttempted);
            fbParams.putInt("bots_completed", botsCompleted);
            // The callback discards the response, so nothing here waits on or checks the update.
            AppEventsLogger.updateUserProperties(fbParams, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    //nothing to do
                }
            });
        }

        FirebaseAnalytics.getInstance(context).setUserProperty("bots_attempted", String.valueOf(botsAttempted));
        FirebaseAnalytics.getInstance(context).setUserProperty("bots_completed", String.valueOf(botsCompleted));
    }

    /**
     * The flag is only ever set to true here. Facebook gets a boolean and Firebase gets the string
     * "true".
     */
    public static void logLiveChatUser(Context context) {
        if (facebookEnabled) {
            Bundle fbParams = new Bundle();
            fbParams.putBoolean("live_chat_user", true);
            AppEventsLogger.updateUserProperties(fbParams, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    //nothing to do
                }
            });
        }

        FirebaseAnalytics.getInstance(context).setUserProperty("live_chat_user", "true");
    }

    /**
     * subscriptionType is passed unchanged to both sinks; Firebase gets it as a user property.
     */
    public static void logSubscriptionType(Context context, String subscriptionType) {
        if (facebookEnabled) {
            Bundle fbParams = new Bundle();
            fbParams.putString("subs_type", subscriptionType);
            AppEventsLogger.updateUserProperties(fbParams, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    //nothing to do
                }
            });
        }

        FirebaseAnalytics.getInstance(context).setUserProperty("subs_type", subscriptionType);
    }

    /**
     * Facebook gets the int and Firebase the decimal string, so 12 becomes "12".
     */
    public static void logCatalogueId(Context context, int catalogueId) {
        if (facebookEnabled) {
            Bundle fbParams = new Bundle();
            fbParams.putInt("catalogue_id", catalogueId);
            AppEventsLogger.updateUserProperties(fbParams, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    //nothing to do
                }
            });
        }

        FirebaseAnalytics.getInstance(context).setUserProperty("catalogue_id", String.valueOf(catalogueId));
    }
}
