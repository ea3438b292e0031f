/*
 * Sends bot start and bot completion records to a Firebase Realtime Database through one shared
 * instance. Each send first asks getDatabase for a root reference. That reference is null for a
 * null or walkthrough trend, when no user key can be loaded from settings, or when the
 * firebase_database_enabled resource is false, and a null reference makes the send return
 * silently. Records come from buildEventData, and a completion also writes the caller's score map
 * under the same generated key so the two records can be matched.
 */
package com.dordavia.sling.controller;

import android.util.Log;

import com.framework.core.logging.AppLogger;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.util.FirebaseAuthHelper;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StoreLinks;
import com.dordavia.sling.util.StringUtils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;

/**
 *Tracks bot usage events to a Firebase database
 */
public class BotEventsController
{
  private static final BotEventsController INSTANCE = new BotEventsController();

  private static String  DATABASE_URL  = "https://events-database.example";

  private DatabaseReference    database;
  /**
   * Sanitized form of the last logged-in user name, cached by loadUserKey. It stays null until a
   * non-blank name is stored, so every check retries the settings lookup until one exists.
   */
  private String               userKey;

  public static String BOT_COMPLETED_EVENT = "botCompleted";
  public static String BOT_STARTED_EVENT  = "botStarted";
  public static String SCORE_EVENT  = "score";

  private static String TAG = "BotEventsController";

  public static BotEventsController getInstance()
  {
    return INSTANCE;
  }

  private BotEventsController()
  {
  }

  private String getUserKey()
  {
    if (StringUtils.isNullOrEmpty(userKey))
    {
      loadUserKey();
    }

    return userKey;
  }

  private void loadUserKey()
  {
    String userName = SettingsManager.getInstance().getString("LAST_LOGGED_USER_NAME", "");

    if (StringUtils.isNotBlank(userName))
    {
      userKey = StringUtils.sanitizeKey(userName);
    }
  }

  /**
   * Builds a fresh reference on each call. The conditions are checked left to right, so a null or
   * walkthrough trend returns null before any authentication or settings read.
   */
  private DatabaseReference getDatabase(Trend trend)
  {
    // skip walkthrough bots or if disabled through resource settings.
    if (isTrackable(trend) && !isDatabaseDisabled() && !StringUtils.isNullOrEmpty(DATABASE_URL))
    {
      FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance(DATABASE_URL);

      return firebaseDatabase.getReference();
    }

    return null;
  }

  private boolean isDatabaseDisabled()
  {
    return isEventsDisabled() || StringUtils.isNullOrEmpty(getUserKey())
        || !UtterApp.appContext.getResources().getBoolean(R.bool.firebase_database_enabled);
  }

  /**
   * Starts Firebase authentication when needed as a side effect and then returns false, so by
   * itself it never disables events.
   */
  private boolean isEventsDisabled()
  {
    FirebaseAuthHelper.authenticateIfNeeded();
    return false;
  }

  @SuppressWarnings("unchecked")
  public void sendBotStartEvent(Trend trend)
  {
    // The shared field is overwritten by each send and only holds the reference from the latest
    // call.
    database = getDatabase(trend);

    if (database == null)
      return;

    HashMap eventData = buildEventData(trend);

    database.child(BOT_STARTED_EVENT).push().setValue((Object) eventData)
        .addOnFailureListener(new OnFailureListener()
        {
          @Override
          public void onFailure(Exception e)
          {
            AppLogger.log(Log.DEBUG, TAG, "sendBotStartEvent onFailure : " + e.getMessage());
          }
        });

  }

  public void sendBotCompleteEvent(HashMap<String, Object> scoreInfo, Trend trend)
  {
    database = getDatabase(trend);

    if (database == null)
      return;

    HashMap eventData = buildEventData(trend);

    // push() only generates a unique child key here. The key is reused for both the completion
    // node and the score node so the two records line up.
    String key = database.child(BOT_COMPLETED_EVENT).push().getKey();

    database.child(BOT_COMPLETED_EVENT).child(key).setValue((Object) eventData)
        .addOnFailureListener(new OnFailureListener()
        {
          @Override
          public void onFailure(Exception e)
          {
            e.printStackTrace();
            AppLogger.log(Log.DEBUG, TAG, "sendBotCompleteEvent onFailure : " + e.getMessage());
          }
        });

    database.child(SCORE_EVENT).child(key).setValue((Object) scoreInfo)
        .addOnFailureListener(new OnFailureListener()
        {
          @Override
          public void onFailure(Exception e)
          {
            e.printStackTrace();
            AppLogger.log(Log.DEBUG, TAG, "sendBotCompleteEvent score onFailure : " + e.getMessage());
          }
        });
  }

  private boolean isTrackable(Trend trend)
  {
    return trend != null && !trend.isWalkthroughBot();
  }

  /**
   * The trend must be non-null; the send methods guarantee this because getDatabase returns null
   * for a null trend. The user name comes from the session, not from userKey. Example: user "ann"
   * and trend id "42" give fKey sanitizeKey("ann_42"). isTest is true only when getIsTestBot()
   * equals 1.
   */
  @SuppressWarnings("unchecked")
  public HashMap buildEventData(Trend trend)
  {
    String userName = UserSession.getInstance().getUserName();

    String fKey = StringUtils.sanitizeKey(userName + "_" + trend.getTrendId());

    HashMap eventData = new HashMap();
    eventData.put("userName", userName);
    eventData.put("timeStamp", System.currentTimeMillis());
    eventData.put("fKey", fKey);
    eventData.put("topicId", trend.getTrendId());
    eventData.put("isTest", trend.getIsTestBot() == 1);
    eventData.put("appId", StoreLinks.getBaseValue());

    return eventData;
  }


}
