/*
 * Records user activity in the Firebase Realtime Database and watches payment status there. Write
 * methods build a path under production, usually below USERS and the user name, from fixed node
 * names, a day node and an HH:mm:ss node. They do nothing when isDisabled holds. The user name is
 * cached in loggedUserName: loaded lazily from SettingsManager, set directly by onUserLogin, and
 * reloaded or cleared by events 11 and 12 through eventNotify. subscribeToTransactionStatus keeps
 * a listener on one order's payload in a separate database and reports the outcome through
 * ServiceInvoker codes 212, 213 and 219.
 */
package com.dordavia.sling.controller;

import android.os.Bundle;
import android.util.Log;

import com.framework.core.events.EventManager;
import com.framework.core.events.EventListener;
import com.framework.core.logging.AppLogger;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.BotChatConversation;
import com.dordavia.sling.model.payment.FirebasePaymentResult;
import com.dordavia.sling.ui.ServiceInvoker;
import com.dordavia.sling.util.FirebaseAuthHelper;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeFormatter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Date;
import java.util.HashMap;

/**
 * Storyline user action tracker using Firebase real time database
 */
public class FirebaseStorylineController implements EventListener
{
    private static String TAG = "FirebaseStorylineController";

    /**
     * Created during class initialisation before the non-final String fields below are assigned,
     * so the constructor must not read them.
     */
    private static final FirebaseStorylineController instance = new FirebaseStorylineController();

    /**
     * Fixed node names used only inside this class, placed under the user node, except critical
     * errors, which sit directly under production.
     */
    private static String EVENT_BOT_CHATS = "BOT CHATS";
    private static String EVENT_STORY_LINE = "STORY LINE";
    private static String EVENT_TRANSACTION = "TRANSACTION";
    private static String EVENT_BOT_CRITICAL_ERRORS = "BOT_CRITICAL_ERRORS";
    private static String EVENT_INSTALL_REFERRER = "INSTALL REFERRER";

    /**
     * Event names meant as the event argument of the logging methods, where each becomes a
     * database node key; this class itself uses EVENT_LOGIN and EVENT_LOGIN_PROMO_CODE.
     */
    public static String EVENT_GOOGLE_PLAY = "GOOGLE PLAY";
    public static String EVENT_LOGIN = "LOGIN";
    public static String EVENT_LOGOUT = "LOGOUT";
    public static String EVENT_BOT_STARTED = "BOT STARTED";
    public static String EVENT_BOT_RESTARTED = "BOT RESTARTED";
    public static String EVENT_BOT_COMPLETED = "BOT COMPLETED";
    public static String EVENT_CATALOGUE_FETCHED = "CATALOGUE FETCHED";
    public static String EVENT_APPLIED_PROMO_CODE = "APPLIED_PROMO_CODE";
    public static String EVENT_PAYMENT_ATTEMPT = "PAYMENT ATTEMPT";
    public static String EVENT_PAYMENT_SUCCESS = "PAYMENT SUCCESS";
    public static String EVENT_PAYMENT_FAILED = "PAYMENT FAILED";
    public static String EVENT_PAYMENT_ERROR = "PAYMENT ERROR";
    public static String EVENT_HELPSHIFT_STARTED = "HELPSHIFT STARTED";
    public static String EVENT_UTTER_LIVE_CHAT_STARTED = "UTTER LIVE CHAT STARTED";
    public static String EVENT_NOTIFICATION_TAPPED = "NOTIFICATION TAPPED";
    public static String EVENT_DIRECT_LOGIN_NUMBER = "DIRECT LOGIN NUMBER";
    public static String EVENT_LOGIN_PROMO_CODE = "LOGIN PROMO CODE";

    public static String EVENT_BUBBLE_TAPPED = "BUBBLE TAPPED";
    public static String EVENT_BUBBLE_TAP_TRANSLATE = "BUBBLE TAP TRANSLATE";
    public static String EVENT_BUBBLE_TAP_MEANING = "BUBBLE TAP MEANING";
    public static String EVENT_BUBBLE_TAP_SPEAK = "BUBBLE TAP SPEAK";
    public static String EVENT_TRANSLATION_GOT_IT = "TRANSLATION GOT IT";
    public static String EVENT_TRANSLATION_CHANGE = "TRANSLATION CHANGE";
    public static String EVENT_CATALOGUE_AUTO_BOT_DOWNLOAD_STARTED = "CATALOGUE AUTO BOT DOWNLOAD STARTED";
    public static String EVENT_CATALOGUE_AUTO_BOT_DOWNLOAD_QUEUE_EMPTY = "CATALOGUE AUTO BOT DOWNLOAD QUEUE EMPTY";

    /**
     * Keys for value maps and path segments; KEY_STATUS and KEY_AMOUNT are read from the payment
     * payload map, so they must equal its field names.
     */
    public static String KEY_METHOD = "METHOD";
    public static String KEY_MESSAGE = "MESSAGE";
    public static String KEY_USERS = "USERS";
    public static String KEY_NAME = "NAME";
    public static String KEY_TITLE = "TITLE";
    public static String KEY_TOPIC = "TOPIC";
    public static String KEY_OBJECT = "OBJECT";
    public static String KEY_PAYLOAD = "PAYLOAD";
    public static String KEY_STATUS = "status";
    public static String KEY_AMOUNT = "amount";

    public static String KEY_GROUP_ID = "GROUP_ID";

    public static String KEY_ALREADY_DOWNLOADED = "ALREADY_DOWNLOADED";
    public static String KEY_RESUME_BUBBLE_NULL = "RESUME_BUBBLE_NULL";
    public static String KEY_BOT_FAILED = "BOT_FAILED";
    public static String KEY_ROOT_FILE = "rootFile";
    public static String KEY_RESUME_BUBBLES = "resumeBubbles";
    public static String KEY_REASON = "reason";
    public static String KEY_USERNAME = "username";

    // database holding the payment transaction status
    private static String TRANSACTIONS_DB_URL =
            "https://transactions-db.example/";


    /**
     * Shared reference reassigned at the start of every write or subscribe: the default database
     * for logging, the transactions database for payment status. No method relies on the value a
     * previous call left.
     */
    private DatabaseReference firebaseDatabase;
    /**
     * Sanitised user name used as a path segment; null or empty means not loaded yet, and makes
     * isDisabled true if loading finds nothing.
     */
    private String loggedUserName;

    private FirebaseStorylineController()
    {
        init();
    }

    private void init()
    {
        // isLoggingSuspended requests authentication and returns false, so channels 17 and 15 are
        // joined on construction.
        if(isLoggingSuspended())
            return;

        EventManager.getInstance().getChannel(17).register(this, 1000);
        EventManager.getInstance().getChannel(15).register(this, 1000);
    }

    public static FirebaseStorylineController getInstance()
    {
        return instance;
    }


    public void logBotChat(String event, BotChatConversation conversation)
    {
        if(isDisabled()) return;

        // The path ends in event then time, so a second conversation for the same event within the
        // same second replaces the first, as setValue overwrites the node; conversation must be
        // non-null for getMap.
        firebaseDatabase =
                FirebaseDatabase.getInstance().getReference();
        if(firebaseDatabase == null)
            return;
        firebaseDatabase.child("production")
                .child(KEY_USERS)
                .child(getUserName())
                .child(EVENT_BOT_CHATS)
                .child(TimeFormatter.formatDateTime("dd-MMM-yy", new Date()))
                .child(event)
                .child(TimeFormatter.formatDateTime("HH:mm:ss", new Date()))
                .setValue(conversation.getMap());
    }


    public void logStoryline(String event, HashMap<String, Object> values)
    {
        if(isDisabled())return;

        firebaseDatabase =
                FirebaseDatabase.getInstance().getReference();
        if(firebaseDatabase == null)
            return;

        // The event is a child of the time node, holding the map, or without values the event name,
        // so events of the same second stand side by side.
        if(values != null && !values.isEmpty())
        {
            firebaseDatabase.child("production")
                    .child(KEY_USERS)
                    .child(getUserName())
                    .child(EVENT_STORY_LINE)
                    .child(TimeFormatter.formatDateTime("dd-MMM-yy", new Date()))
                    .child(TimeFormatter.formatDateTime("HH:mm:ss", new Date()))
                    .child(event)
                    .setValue(values);
        }
        else
        {
            firebaseDatabase.child("production")
                    .child(KEY_USERS)
                    .child(getUserName())
                    .child(EVENT_STORY_LINE)
                    .child(TimeFormatter.formatDateTime("dd-MMM-yy", new Date()))
                    .child(TimeFormatter.formatDateTime("HH:mm:ss", new Date()))
                    .child(event)
                    .setValue(event);
        }
    }



    /**
     * Subscribes to the payment status of the order given in the bundle.
     */
    public void subscribeToTransactionStatus(Bundle bundle)
    {

        // When disabled this returns without calling ServiceInvoker, so no result is reported for
        // this order.
        if(isDisabled())
            return;

        AppLogger.log(Log.DEBUG,TAG,"subscribeToTransactionStatus started");

        String orderId = bundle.getString("ORDER_ID");

        if(orderId == null)
        {
            // A missing ORDER_ID is reported as a failed payment: code 213 with RESULT false in
            // the caller's own bundle.
            bundle.putBoolean("RESULT", false);
            ServiceInvoker.invokeService(8,
                    213, bundle);

            AppLogger.log(Log.DEBUG,TAG,"subscribeToTransactionStatus error : orderId was null");
            return;
        }


        if(StringUtils.isNullOrEmpty(TRANSACTIONS_DB_URL))
        {
            AppLogger.log(Log.ERROR, TAG, "TRANSACTIONS_DB_URL empty ");
            // Code 219 with an empty string is the error report for every setup, database, parsing
            // or cancellation failure in this method.
            ServiceInvoker.invokeService(8, 219, "");
            return;
        }


        firebaseDatabase = FirebaseDatabase.getInstance(TRANSACTIONS_DB_URL).getReference();

        if(firebaseDatabase != null)
        {
            final DatabaseReference ref = firebaseDatabase
                    .child("production")
                    .child(KEY_USERS)
                    .child(getUserName())
                    .child(EVENT_TRANSACTION)
                    .child(orderId)
                    .child(KEY_PAYLOAD);

            // The listener fires on every change of the payload node, so interim statuses pass
            // through until a final one arrives.
            ref.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot)
                {
                    // A null value means the payload has not been written yet; the listener stays
                    // attached and waits.
                    if(dataSnapshot.getValue() == null)
                        return;

                    if(dataSnapshot.getKey().equalsIgnoreCase(KEY_PAYLOAD))
                    {
                        // Code 207 is sent on every non-null payload update, before the status is
                        // examined, including interim ones.
                        ServiceInvoker.invokeService(8, 207, null);

                        try
                        {

                            HashMap<String, Object> result = (HashMap<String, Object>) dataSnapshot.getValue();

                            FirebasePaymentResult paymentResult;

                            // Integers in the realtime database arrive as Long, hence the cast and
                            // intValue; a missing status or amount, or a status of another type,
                            // throws and lands in the catch below.
                            paymentResult =
                                    new FirebasePaymentResult(((Long) (result.get(KEY_STATUS))).intValue(),
                                            result.get(KEY_AMOUNT).toString());

                            int paymentStatus = paymentResult.getStatus();

                            // Status is compared with PaymentController.PaymentStatus ordinals: a
                            // stored number equal to SUCCESS.ordinal() leads to 212, one equal to
                            // FAILED.ordinal() to 213, so reordering that enum changes what the
                            // stored numbers mean.
                            if (paymentStatus ==
                                    PaymentController.PaymentStatus.SUCCESS.ordinal())
                            {
                                // The caller's bundle is filled in place; AMOUNT is added only
                                // when the payload's amount text is not blank.
                                bundle.putBoolean("RESULT",true);
                                if(StringUtils.isNotBlank(paymentResult.getAmount()))
                                    bundle.putString("AMOUNT",paymentResult.getAmount());

                                AppLogger.log(Log.DEBUG,TAG,"subscribeToTransactionStatus Success");

                                ServiceInvoker.invokeService(8, 212, bundle);
                                // Detaching after a final status stops further callbacks, so 212
                                // or 213 is sent once.
                                ref.removeEventListener(this);

                            }
                            else if(paymentStatus == PaymentController.PaymentStatus.FAILED.ordinal())
                            {
                                bundle.putBoolean("RESULT",false);


                                AppLogger.log(Log.DEBUG,TAG,"subscribeToTransactionStatus PaymentStatus Failed");

                                ServiceInvoker.invokeService(8, 213, bundle);
                                ref.removeEventListener(this);
                            }
                            else
                            {
                                // Any other status keeps the listener attached, so the order stays
                                // watched until success, failure or an error.
                                AppLogger.log(Log.DEBUG,TAG,"subscribeToTransactionStatus : received status : " + paymentStatus + " | waiting for next event");
                            }

                        }
                        catch (Exception e)
                        {
                            AppLogger.log(Log.ERROR, TAG, "Error in transaction status : " + e.getMessage());
                            ServiceInvoker.invokeService(8, 219, "");
                            // Parsing errors also detach the listener, ending the watch with code
                            // 219.
                            ref.removeEventListener(this);
                        }

                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError)
                {
                    // Cancellation is reported with the same 219 code as the other failures,
                    // without an explicit removeEventListener here.
                    ServiceInvoker.invokeService(8, 219, "");

                    AppLogger.log(Log.INFO,TAG,"subscribeToTransactionStatus " + databaseError.getMessage());
                }
            });

        }
        else
        {
            AppLogger.log(Log.ERROR, TAG, "firebase database null");
            ServiceInvoker.invokeService(8, 219, "");
        }

    }


    // production -> USERS -> user name -> INSTALL REFERRER -> key -> value
    public void logInstallReferrer(String key, String value)
    {
        if(isDisabled())
            return;
        // A later call with the same key overwrites the value at that node, so only the last value
        // per key is kept.
        firebaseDatabase =
                FirebaseDatabase.getInstance().getReference();
        if(firebaseDatabase == null)
            return;
        firebaseDatabase.child("production")
                .child(KEY_USERS)
                .child(getUserName())
                .child(EVENT_INSTALL_REFERRER)
                .child(key)
                .setValue(value);
    }



    // production -> BOT_CRITICAL_ERRORS -> date -> time -> event -> params

    public void logBotCriticalError(String event, final HashMap<String, Object> values)
    {
        if(isDisabled())return;

        firebaseDatabase =
                FirebaseDatabase.getInstance().getReference();
        // A null values map skips logging entirely, before anything is written.
        if(firebaseDatabase == null || values == null)
            return;

        // add the user name to the params
        values.put(KEY_USERNAME,getUserName());
        // These errors are stored outside the per-user branch, so the name put into the caller's
        // map is their only link to a user; the map is changed in place.
        firebaseDatabase.child("production")
                .child(EVENT_BOT_CRITICAL_ERRORS)
                .child(TimeFormatter.formatDateTime("dd-MMM-yy", new Date()))
                .child(TimeFormatter.formatDateTime("HH:mm:ss", new Date()))
                .child(event)
                .setValue(values);
    }


    @Override
    public int eventNotify(int i, Object o)
    {
        // Every event number, handled or not, returns 2; for 209 the event info must be a HashMap
        // or null, and a null or empty map logs just the event name.
        switch (i)
        {
            case 209:
                logStoryline(FirebaseStorylineController.EVENT_HELPSHIFT_STARTED, (HashMap<String, Object>) o);
                break;
            case 11:
                loadLoggedUserName();
                break;

            case 12:
                // Clearing the name makes the next getUserName reload it from settings, and
                // isDisabled stays true while nothing is stored.
                loggedUserName = null;
                break;
        }

        return 2;
    }


    private boolean isDisabled()
    {

        // The name check runs before the firebase_database_enabled resource check, so this call
        // may load the name as a side effect.
        return (isLoggingSuspended() ||  StringUtils.isNullOrEmpty(getUserName()) ||  !UtterApp.appContext.getResources().getBoolean(R.bool.firebase_database_enabled));
    }

    private boolean isLoggingSuspended()
    {
        // Requests authentication on every check and then reports false, so the suspended branch
        // in init and isDisabled does not apply.
        FirebaseAuthHelper.authenticateIfNeeded();
        return false;
    }

    private String getUserName()
    {

        // Loads from settings only while the cache is null or empty; a blank stored name leaves
        // the cache unchanged, so the result can still be null.
        if(StringUtils.isNullOrEmpty(loggedUserName))
        {
            loadLoggedUserName();
        }

        return loggedUserName;
    }

    private void loadLoggedUserName()
    {
        String userName[] = new String[1];

        userName[0] =
                SettingsManager.getInstance()
                        .getString("LAST_LOGGED_USER_NAME","");

        // Only a non-blank stored name replaces the cache, so a reload through event 11 keeps the
        // earlier name when settings hold nothing.
        if(StringUtils.isNotBlank(userName[0]))
        {
            loggedUserName = StringUtils.sanitizeKey(userName[0]);
        }
    }

    public void onUserLogin(String userName)
    {
        // The name is set before logging, so isDisabled sees it and the LOGIN entry lands under
        // this user.
        loggedUserName = StringUtils.sanitizeKey(userName);

        getInstance().logStoryline(EVENT_LOGIN,null);

        String mCampaignPromoCode = LoginController.getInstance().getUnsetValue();

        // The value from LoginController.getUnsetValue is logged under OBJECT only when it is not
        // blank.
        if (StringUtils.isNotBlank(mCampaignPromoCode)) {
            HashMap<String, Object> promoCodeMap =
                    new HashMap<>();

            promoCodeMap.put(KEY_OBJECT,mCampaignPromoCode);
            getInstance().logStoryline(FirebaseStorylineController.EVENT_LOGIN_PROMO_CODE,
                    promoCodeMap);
        }

    }


}
