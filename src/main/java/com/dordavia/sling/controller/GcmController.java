/*
 * Handles Firebase Cloud Messaging for the app: it reports the device token to the backend, keeps
 * topic subscriptions in step with login state, and turns incoming messages into app actions.
 * Token posts go out as request 9116, and the reply arrives in eventNotify, which records success
 * in settings or schedules a two-minute retry. Incoming bodies are parsed in onMessageReceived and
 * posted by dispatchNotification to a handler, using the enum ordinal as the message id.
 * handleMessage maps that ordinal back to the type and acts on it. ProfilePictureDownloadListener
 * finishes the profile picture downloads started from that switch.
 */
package com.dordavia.sling.controller;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.framework.core.events.EventManager;
import com.framework.core.events.EventListener;
import com.framework.core.logging.AppLogger;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.communication.CommunicationController;
import com.dordavia.sling.communication.S3FileTransferHelper;
import com.dordavia.sling.communication.ServerEndpoints;
import com.dordavia.sling.communication.ServiceRequests;
import com.dordavia.sling.communication.WebServiceResult;
import com.dordavia.sling.database.BotScriptManager;
import com.dordavia.sling.database.DownloadFileManager;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.model.BotNotification;
import com.dordavia.sling.model.DeviceNotification;
import com.dordavia.sling.model.DownloadFile;
import com.dordavia.sling.model.SlingGCMNotification;
import com.dordavia.sling.model.SlingGCMNotifications.SlingGCMNotificationType;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.ui.ScrBotChatConversation;
import com.dordavia.sling.ui.ServiceInvoker;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.HelpShiftHelper;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.MediaDownloadInfo;
import com.dordavia.sling.util.NotificationHelper;
import com.dordavia.sling.util.S3Utils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.dordavia.sling.expert.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

/**
 * Controller to handle all message sending/receiving from GCM servers
 * 
 */
public class GcmController implements Handler.Callback, EventListener
{
  /**
   * Created during class initialization, before the topic arrays below are assigned. The
   * constructor only registers for events, so it must not read those arrays.
   */
  private static final GcmController         instance            = new GcmController();

  /**
   * Receives dispatched notifications. It stays null until initHandler runs, and
   * dispatchNotification creates it on demand.
   */
  private Handler                            handler;

  /**
   * Topics subscribed whether or not a user is logged in. The array is empty as declared, so
   * subscribeGlobalTopics issues no calls.
   */
  private static final String[]              globalTopics        = new String[] {

                                                                 };

  /**
   * Topics subscribed while a user is logged in; resubscribeTopics unsubscribes them when no user
   * is logged in.
   */
  private static final String[]              closedTopics        = new String[] {
                                                                     SlingGCMNotificationType.TOPIC_UPDATE_PAYMENT_CONFIG
                                                                         .toString(),
                                                                     SlingGCMNotificationType.TOPIC_UPDATE_CATALOGUE
                                                                         .toString() };

  /**
   * Topics for logged-out installs, switched the opposite way to closedTopics. The array is empty
   * as declared.
   */
  private static final String[]              openTopics          = new String[] {

                                                                 };

  /**
   * Changed only through subscribeExpertTopics and unsubscribeExpertTopics, never by
   * resubscribeTopics.
   */
  private static final String[]              expertTopics        = new String[] { SlingGCMNotificationType.TOPIC_TUTORS
                                                                     .toString() };

  /**
   * Prepended to every topic name before it is passed to FirebaseMessaging.
   */
  private String                             topicPrefix         = "/topics/";
  /**
   * Kept apart from handler and used only for the delayed token retry, so removeCallbacks affects
   * nothing else.
   */
  private BackgroundHandler                  uiHandler           = new BackgroundHandler();

  public static GcmController getInstance()
  {
    return instance;
  }

  /**
   * Besides creating the handler, it passes the stored device token, which may be null, to
   * HelpShiftHelper.
   */
  public void initHandler()
  {
    handler = new BackgroundHandler(this);

    HelpShiftHelper.logPaymentStatus(getDeviceToken());
  }

  private GcmController()
  {
    registerEventHandler();
  }

  /**
   * Reads the token from settings rather than taking it as an argument. It posts only when forced,
   * when no token is recorded as sent, or when the recorded token differs. Example: recorded
   * "abc", current "abc", force false sends nothing; current "abd" sends. The recorded token
   * changes only later, in eventNotify.
   */
  public void sendRegistrationToServer(boolean force)
  {
    String token = getDeviceToken();

    // check if the current token is sent to server
    if (StringUtils.isNotBlank(token))
    {
      String lastSentToken = SettingsManager.getInstance().getString("GCM_TOKEN_SENT_TO_SERVER", "");

      if (force || StringUtils.isNullOrEmpty(lastSentToken)
          || (StringUtils.isNotBlank(lastSentToken) && !lastSentToken.equals(token)))
      {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        String[] optionals = new String[] { "gcmToken", "userName" };
        String[] optionalValues = new String[] { token, UserSession.getInstance().getUserName() };
        String jsonData = JsonUtils.toJson(JsonUtils.toJsonObject(optionals, optionalValues));
        String payload = jsonData;

        AppLogger.log(Log.DEBUG, "GcmController", "sendRegistrationToServer : adding/updating token to server : "
            + payload);

        // Request id 9116 is what eventNotify matches to recognise the reply.
        ServiceRequests.executeRequest(ServerEndpoints.DeviceLambdaUrls.POST_GCM_REGISTRATION.getUrl(), payload, headers,
            9116, false);
      }
    }
    else
    {
      AppLogger.log(Log.INFO, "GcmController", "sendRegistrationToServer : current token empty");
    }
  }

  private void registerEventHandler()
  {
    // eventNotify receives the events published on channel 3.
    EventManager.getInstance().getChannel(3).register(this, 1000);
  }

  /**
   * Only result 9116 is handled. A type-1 result, or a type-0 result with any status other than
   * 201, marks the token unsent and schedules a retry. The same value is returned for every event.
   */
  @Override
  public int eventNotify(int notifyType, Object notification)
  {
    switch (notifyType)
    {
      case 9116:
        WebServiceResult result = (WebServiceResult) notification;
        Object response = result.getBody();

        switch (result.getType())
        {
          case 0:
            // Only status 201 counts as success. The token recorded as sent is read from the
            // response body, so it is the server's echo, not the value that was posted.
            if (result.getStatusCode() == 201)
            {
              // update the settings that its send to server
              String token = JsonUtils.getStringField((String) response, "gcmToken", "");
              AppLogger
                  .log(3, "GcmController", "GCM Token sent to Utter server successfully ! " + token);

              SettingsManager.getInstance().putBoolean("SENT_GCM_TOKEN_TO_SERVER", true);
              SettingsManager.getInstance().putString("GCM_TOKEN_SENT_TO_SERVER", token);
              // Cancels any pending retry so a success is not followed by an extra post.
              uiHandler.removeCallbacks(retryTokenTask);
            }
            else
            {
              AppLogger.log(Log.DEBUG, "GcmController", "GCM Token not sent to Utter server ! ");
              SettingsManager.getInstance().putBoolean("SENT_GCM_TOKEN_TO_SERVER", false);
              scheduleTokenRetry();
            }
            break;
          case 1:
            AppLogger.log(Log.DEBUG, "GcmController", "GCM Token not sent to Utter server ! ");
            SettingsManager.getInstance().putBoolean("SENT_GCM_TOKEN_TO_SERVER", false);
            scheduleTokenRetry();
            break;
        }
        break;

      default:
        break;
    }

    return 2;
  }

  /**
   * Resends only while a user is logged in and the token is still marked unsent. The call is not
   * forced, so a post goes out only if no token is recorded as sent or the stored token differs
   * from it.
   */
  private Runnable retryTokenTask    = new Runnable()
                                     {
                                       @Override
                                       public void run()
                                       {
                                         // retry only if user is active
                                         if (SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false)
                                             && !SettingsManager.getInstance().getBoolean(
                                                 "SENT_GCM_TOKEN_TO_SERVER", false))
                                         {
                                           AppLogger.log(Log.DEBUG, "GcmController",
                                               "Retrying sending GCM token to server ");

                                           sendRegistrationToServer(false);
                                         }
                                       }
                                     };

  /**
   * Removing first keeps at most one retry pending. Each failure restarts the 120000 ms delay
   * instead of stacking posts.
   */
  public void scheduleTokenRetry()
  {
    uiHandler.removeCallbacks(retryTokenTask);
    uiHandler.postDelayed(retryTokenTask, 2 * 60 * 1000);
  }

  /**
   * Null notifications and unknown types are dropped before any message is built. The enum ordinal
   * becomes Message.what and the notification becomes obj, which handleMessage relies on.
   */
  public void dispatchNotification(SlingGCMNotification notification)
  {
    if (notification == null)
    {
      return;
    }

    if (notification.getNotificationType() == null)
    {
      AppLogger.log(Log.DEBUG, "GcmController",
          "Notification enum type = null. Unknown/Unimplemented GCM notification received");
      return;
    }

    // Recovers when the handler was never initialised. initHandler also logs payment status as a
    // side effect.
    if (handler == null)
    {
      initHandler();
      AppLogger.log(Log.ERROR, "GcmController", "GCM notification Event Handler found null, resetting !");
    }

    Message msg = handler.obtainMessage(notification.getNotificationType().ordinal(), notification);
    handler.sendMessage(msg);
  }

  /**
   * Returns null when the JSON does not parse; a parsed notification may still carry a null
   * payload.
   */
  public SlingGCMNotification.Payload parsePayload(String data)
  {
    SlingGCMNotification gcmPayload = JsonUtils.fromJson(data, SlingGCMNotification.class);
    if (gcmPayload != null)
    {
      return gcmPayload.getPayload();
    }
    else
    {
      return null;
    }
  }

  /**
   * Returns false in every case, which under Handler.Callback lets the handler's own handleMessage
   * run as well. A what value beyond the enum range is logged and ignored.
   */
  @Override
  public boolean handleMessage(final Message msg)
  {
    if (msg.what >= SlingGCMNotificationType.values().length)
    {
      AppLogger.log(Log.DEBUG, "GcmController", "Unimplemented GCM notification received with id " + msg.what);
      return false;
    }

    SlingGCMNotificationType type = SlingGCMNotificationType.values()[msg.what];
    SlingGCMNotification notification = (SlingGCMNotification) msg.obj;

    AppLogger.log(Log.DEBUG, "GcmController", "Utter GCM notification received of type : "
        + notification.getNotificationType().toString() + " | payload : " + notification.toString());

    switch (type)
    {
      // Refetches the profile only for a known user other than the current one.
      case UPDATE_PROFILE:
        String username = notification.getPayload().getValue();
        if (UserSession.getInstance().userExists(username)
            && !username.equals(UserSession.getInstance().getUserName()))
        {
          CommunicationController.getInstance().fetchUserProfile(username);
        }
        break;
      case UPDATE_PROFILE_PIC:
        final String finalUsername = notification.getPayload().getValue();

        // Follows the same known-other-user rule as UPDATE_PROFILE, and the download runs on a new
        // thread.
        if (UserSession.getInstance().userExists(finalUsername)
            && !finalUsername.equals(UserSession.getInstance().getUserName()))
        {
          new Thread(new Runnable()
          {
            public void run()
            {
              AppLogger.log(
                  4,
                  "GcmController",
                  "setProfileData: Download started for "
                      + S3FileTransferHelper.getInstance().getProfileFolder()
                      + finalUsername);

              if (StringUtils.isNotBlank(finalUsername))
              {
                UtterUser user = UserSession.getInstance().getUser(finalUsername);
                // Marked unfetched before the download starts. ProfilePictureDownloadListener
                // marks the user fetched again only after the copy succeeds.
                user.setIsProfileFetched(false);

                String tempPath = user.getProfilePhotoPath();

                // The S3 object lands in the user's temp path first, and the listener copies it
                // into the profile directory on completion.
                int transferId = S3FileTransferHelper.getInstance().downloadFile(
                    S3FileTransferHelper.getInstance().getProfileFolder() + finalUsername,
                    StoragePaths.getTempDirFor(finalUsername), new ProfilePictureDownloadListener(user));

                // A result of -1 is treated as no transfer, so nothing is registered. Otherwise
                // the id is mapped to the user name and the previous photo path, which the
                // listener looks up on completion.
                if (transferId != -1)
                {
                  S3FileTransferHelper
                      .getInstance()
                      .getTransferObservers()
                      .put(transferId, new MediaDownloadInfo(finalUsername, tempPath));
                }
              }
            }
          }).start();
        }

        break;
      case BOT_SESSION:
        String notificationData = notification.getPayload().getValue();

        // The payload value is itself JSON. It is parsed into BotNotification and also handed
        // unchanged to the chat screen as an extra.
        BotNotification botNotification = JsonUtils.fromJson(notificationData, BotNotification.class);

        String title = botNotification.getTitle();
        // An empty title or message falls back to the app name, and an empty colour falls back to
        // the primary colour resource.
        title = StringUtils.isNullOrEmpty(title) ? UtterApp.appContext.getString(R.string.app_name) : title;

        final String text = botNotification.getMessage();
        String message = StringUtils.isNullOrEmpty(text) ? UtterApp.appContext.getString(R.string.app_name) : text;

        String color = botNotification.getColor();
        int colorInt = StringUtils.isNullOrEmpty(color) ? UtterApp.appContext.getResources().getColor(
            com.dordavia.sling.expert.R.color.primary) : Color.parseColor(color);

        Intent intent = new Intent(UtterApp.appContext, ScrBotChatConversation.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        Bundle extras = new Bundle();
        extras.putString("EXTRA_BOT_NOTIFICATION", notificationData);
        intent.putExtras(extras);
        // A unique data URI makes each Intent distinct for PendingIntent matching, so
        // notifications sharing request code 9999 do not reuse one another's extras.
        intent.setData(Uri.parse(String.valueOf(StringUtils.generateId())));

        PendingIntent pendingIntent = PendingIntent.getActivity(UtterApp.appContext,
            9999, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // On Android 8 and later the channel must exist before a notification is posted with
        // CHANNEL_ID.
        NotificationHelper.ensureChannel(UtterApp.appContext);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(UtterApp.appContext, NotificationHelper.CHANNEL_ID)
            .setSmallIcon(com.dordavia.sling.expert.R.drawable.notificationicon).setColor(colorInt)
            .setContentTitle(title).setContentText(message).setAutoCancel(true)
            .setSound(defaultSoundUri).setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) UtterApp.appContext
            .getSystemService(Context.NOTIFICATION_SERVICE);

        // nextInt(8999) gives 0 to 8998, so ids run from 1000 to 9998. Separate ids let several
        // bot notifications show at once, though two equal draws replace each other.
        notificationManager.notify(new Random().nextInt(8999) + 1000,
            notificationBuilder.build());

        break;
      case RE_DOWNLOAD_BOT_FILE:
        String filename = notification.getPayload().getValue();

        // Keeps the text before the first dot: "intro.json" gives "intro", "a.b.c" gives "a", and
        // a name with no dot stays whole.
        String fileShortName = filename.split("\\.")[0];

        AppLogger.log(Log.INFO, "GcmController", "File re-download GCM received for file : " + fileShortName);

        BotScriptManager.getInstance().setScriptReDownloadRequired(fileShortName, true);
        break;
      case RE_DOWNLOAD_BOT_ZIP:
        String trendId = notification.getPayload().getValue();

        AppLogger.log(Log.INFO, "GcmController", "Zip re-download GCM received for file : " + trendId);

        // Only the trend id comes from the payload; the other constructor values are fixed.
        DownloadFile downloadFile = new DownloadFile(-1, trendId, 0);
        DownloadFileManager.getInstance().setPaused(downloadFile, true);
        break;
      case TOPIC_UPDATE_CATALOGUE:
        CatalogueController.getInstance().requestCatalogueUpdate();
        break;
      case TOPIC_UPDATE_PAYMENT_CONFIG:
        String user = UserSession.getInstance().getUserName();
        // Payment config is fetched only when the session has a user name.
        if (!StringUtils.isNullOrEmpty(user))
        {
          PaymentController.getInstance().fetchPaymentConfig(user);
        }
        break;
      // All four subscription events share one refresh of plans and payment history, skipped when
      // the session has no user name.
      case SYNC_USER_SUBSCRIPTION:
      case SUBSCRIPTION_PLAN_ACTIVATED:
      case SUBSCRIPTION_PLAN_DEACTIVATED:
      case SUBSCRIPTION_PLAN_EXPIRED:
        if (StringUtils.isNotBlank(UserSession.getInstance().getUserName()))
        {
          SubscriptionController.getInstance().fetchPlansOnce();
          PaymentController.getInstance().fetchPaymentHistory();

          AppLogger.log(Log.INFO, "GcmController", "Synced the user subscription data");
        }

        break;
      case LIVE_CHAT_MESSAGE:
        // Unlike most other cases, this one checks for a null payload and a blank body before
        // parsing.
        if (notification.getPayload() != null)
        {
          String notificationBody = notification.getPayload().getValue();

          if (StringUtils.isNotBlank(notificationBody))
          {
            ServiceInvoker.invokeService(7, 24,
                JsonUtils.<DeviceNotification> fromJson(notificationBody, DeviceNotification.class));
          }
        }
        break;
      case LOGOUT_USER:
        AppLogger.log(Log.INFO, "GcmController", "User Block GCM Received");

        // Only sets a flag in settings when a user is logged in; nothing here logs the user out.
        if (LoginController.getInstance().isUserLoggedIn())
        {
          SettingsManager.getInstance().putBoolean("IS_USER_BLOCKED", true);
        }
        break;
      case LOG_PULL:
        LogController.getInstance().handleLogPull(notification.getPayload().getValue());
        break;
      case REMOVE_PROFILE_PIC:
        String value = notification.getPayload().getValue();

        if (StringUtils.isNotBlank(value))
        {
          // Looked up before the existence check, but it is used only after userExists passes and
          // the user is not the current one.
          UtterUser userForPic = UserSession.getInstance().getUser(value);
          if (UserSession.getInstance().userExists(value)
              && !value.equals(UserSession.getInstance().getUserName()))
          {
            // The follow-up service call runs only if a file was actually deleted.
            if (FileUtils.deleteFile(userForPic.getProfilePhotoPath()))
            {
              ServiceInvoker.invokeService(8, 103, value);
            }
          }
        }
        break;
    }
    return false;
  }

  /**
   * Bound to one user per download; that reference is cleared on failure, cancellation, error, and
   * on completion once a registered entry is found.
   */
  class ProfilePictureDownloadListener implements TransferListener
  {
    private UtterUser user;

    public ProfilePictureDownloadListener(UtterUser user)
    {
      this.user = user;
    }

    /**
     * Only detaches listeners from the observer, and only if the transfer utility still knows the
     * id.
     */
    private void cancelTransfer(int id)
    {
      TransferUtility transferUtility = S3Utils.getTransferUtility(UtterApp.appContext, false);
      TransferObserver transferObserver = transferUtility.getTransferById(id);
      if (transferObserver != null)
      {
        transferObserver.cleanTransferListener();
      }
    }

    /**
     * Only COMPLETED, FAILED and CANCELED act; every other state falls through to default.
     */
    @Override
    public void onStateChanged(int id, TransferState state)
    {
      switch (state)
      {
        case COMPLETED:
          AppLogger.log(Log.INFO, "S3ProfilePictureDownloadListener: Profile Picture Downloaded. username = " + user.getId());

          // write the file bytes from tmpProfile to userProfile
          try
          {
            // Copy first, delete the temp file after. On IOException the temp file stays and the
            // user stays unfetched.
            String file = StoragePaths.getTempDirFor(user.getId());
            byte[] bytes = FileUtils.readFileBytes(file);

            file = StoragePaths.getProfileDirFor(user.getId());
            FileUtils.writeBytes(file + File.separator + user.getId(), bytes, false);
            FileUtils.deleteFile(StoragePaths.getTempDirFor(user.getId()));
          }
          catch (IOException e)
          {
            AppLogger.log(Log.ERROR, "GcmController", "Error in renaming the temp profile pic file : " + e.getMessage());
            // On a failed copy the registry entry is removed and the user stays marked unfetched;
            // the break skips the success path.
            S3FileTransferHelper.getInstance().getTransferObservers().remove(id);
            user = null;
            cancelTransfer(id);
            break;
          }

          user.setIsProfileFetched(true);
          S3FileTransferHelper s3FileTransferHelper = S3FileTransferHelper.getInstance();
          MediaDownloadInfo mediaDownloadInfo = (MediaDownloadInfo) s3FileTransferHelper.getTransferObservers().get(id);
          // Without a registered entry the method returns here, before the cleanup and service
          // call below.
          if (mediaDownloadInfo == null)
          {
            return;
          }
          String userId = mediaDownloadInfo.getId();
          s3FileTransferHelper.getTransferObservers().remove(id);
          user = null;
          cancelTransfer(id);
          // Notifies the UI using the user name stored when the download started.
          ServiceInvoker.invokeService(8, 103, userId);
          break;
        case FAILED:
          user = null;
          cancelTransfer(id);
          AppLogger.log(Log.INFO, "GcmController", "S3ProfilePictureDownloadListener: Profile Picture Download Failed.");
          break;
        case CANCELED:
          user = null;
          cancelTransfer(id);
          AppLogger.log(Log.INFO, "GcmController", "S3ProfilePictureDownloadListener: Profile Picture Download Cancelled.");
          break;
        default:
          break;
      }
    }

    /**
     * Progress is ignored; only state changes and errors are acted on.
     */
    @Override
    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal)
    {

    }

    @Override
    public void onError(int id, Exception ex)
    {
      user = null;
      cancelTransfer(id);
      AppLogger.log(Log.DEBUG, "GcmController", "S3ProfilePictureDownloadListener:onError");
    }
  }

  /**
   * An empty token marks the device unregistered and skips the topic work. Otherwise a resend is
   * tried only if a token was already sent and a user is logged in. sendRegistrationToServer reads
   * DEVICE_FCM_TOKEN from settings, not this argument. Topics are resubscribed for any non-empty
   * token.
   */
  public void onTokenReceived(String token)
  {
    if (StringUtils.isNullOrEmpty(token))
    {
      SettingsManager.getInstance().putBoolean("GCM_REGISTERED", false);
      return;
    }

    SettingsManager.getInstance().putBoolean("GCM_REGISTERED", true);
    AppLogger.log(Log.DEBUG, "GcmController", "FCM Registration Token: " + token);

    // resend the information to server if already sent to server and user id active
    if (SettingsManager.getInstance().getBoolean("SENT_GCM_TOKEN_TO_SERVER", false)
        && SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false))
    {
      sendRegistrationToServer(false);
    }

    getInstance().resubscribeTopics();
  }

  public String getDeviceToken()
  {
    // Null when no token has been stored.
    return SettingsManager.getInstance().getString("DEVICE_FCM_TOKEN", (String) null);
  }

  public void setDeviceToken(String reg_id)
  {
    SettingsManager.getInstance().putString("DEVICE_FCM_TOKEN", reg_id);
  }


  /**
   * Each subscription is asynchronous, and its outcome is only logged. The same pattern repeats
   * for every topic group below.
   */
  public void subscribeGlobalTopics()
  {
    for (final String topic : globalTopics)
    {
      FirebaseMessaging.getInstance().subscribeToTopic(topicPrefix + topic)
          .addOnCompleteListener(new OnCompleteListener<Void>()
          {
            @Override
            public void onComplete(Task<Void> task)
            {
              AppLogger.log(Log.DEBUG, "GcmController", buildTopicLogMessage("Global", topic, true, task.isSuccessful()));
            }
          }).addOnFailureListener(new OnFailureListener()
          {
            @Override
            public void onFailure(Exception e)
            {
              AppLogger.log(Log.ERROR, "GcmController", buildTopicErrorMessage("Global", topic, e.getMessage(), true));
            }
          });
    }
  }

  public void subscribeOpenTopics()
  {
    for (final String topic : openTopics)
    {
      FirebaseMessaging.getInstance().subscribeToTopic(topicPrefix + topic)
          .addOnCompleteListener(new OnCompleteListener<Void>()
          {
            @Override
            public void onComplete(Task<Void> task)
            {
              AppLogger.log(Log.DEBUG, "GcmController", buildTopicLogMessage("Open", topic, true, task.isSuccessful()));
            }
          }).addOnFailureListener(new OnFailureListener()
          {
            @Override
            public void onFailure(Exception e)
            {
              AppLogger.log(Log.ERROR, "GcmController", buildTopicErrorMessage("Open", topic, e.getMessage(), true));
            }
          });
    }
  }

  public void unsubscribeOpenTopics()
  {
    for (final String topic : openTopics)
    {
      FirebaseMessaging.getInstance().unsubscribeFromTopic(topicPrefix + topic)
          .addOnCompleteListener(new OnCompleteListener<Void>()
          {
            @Override
            public void onComplete(Task<Void> task)
            {
              AppLogger.log(Log.DEBUG, "GcmController", buildTopicLogMessage("Open", topic, false, task.isSuccessful()));
            }
          }).addOnFailureListener(new OnFailureListener()
          {
            @Override
            public void onFailure(Exception e)
            {
              AppLogger.log(Log.ERROR, "GcmController", buildTopicErrorMessage("Open", topic, e.getMessage(), false));
            }
          });
    }
  }

  public void subscribeClosedTopics()
  {
    for (final String topic : closedTopics)
    {
      FirebaseMessaging.getInstance().subscribeToTopic(topicPrefix + topic)
          .addOnCompleteListener(new OnCompleteListener<Void>()
          {
            @Override
            public void onComplete(Task<Void> task)
            {
              AppLogger.log(Log.DEBUG, "GcmController", buildTopicLogMessage("Closed", topic, true, task.isSuccessful()));
            }
          }).addOnFailureListener(new OnFailureListener()
          {
            @Override
            public void onFailure(Exception e)
            {
              AppLogger.log(Log.ERROR, "GcmController", buildTopicErrorMessage("Closed", topic, e.getMessage(), true));
            }
          });
    }
  }

  public void unsubscribeClosedTopics()
  {
    for (final String topic : closedTopics)
    {
      FirebaseMessaging.getInstance().unsubscribeFromTopic(topicPrefix + topic)
          .addOnCompleteListener(new OnCompleteListener<Void>()
          {
            @Override
            public void onComplete(Task<Void> task)
            {
              AppLogger.log(Log.DEBUG, "GcmController", buildTopicLogMessage("Closed", topic, false, task.isSuccessful()));
            }
          }).addOnFailureListener(new OnFailureListener()
          {
            @Override
            public void onFailure(Exception e)
            {
              AppLogger.log(Log.ERROR, "GcmController", buildTopicErrorMessage("Closed", topic, e.getMessage(), false));
            }
          });
    }
  }

  /**
   * Posted through a new BackgroundHandler instead of running directly like the other groups.
   */
  public void subscribeExpertTopics()
  {
    new BackgroundHandler().post(new Runnable()
    {
      @Override
      public void run()
      {
        for (final String topic : expertTopics)
        {
          FirebaseMessaging.getInstance().subscribeToTopic(topicPrefix + topic)
              .addOnCompleteListener(new OnCompleteListener<Void>()
              {
                @Override
                public void onComplete(Task<Void> task)
                {
                  AppLogger.log(Log.DEBUG, "GcmController", buildTopicLogMessage("Expert", topic, true, task.isSuccessful()));
                }
              }).addOnFailureListener(new OnFailureListener()
              {
                @Override
                public void onFailure(Exception e)
                {
                  AppLogger.log(Log.ERROR, "GcmController", buildTopicErrorMessage("Expert", topic, e.getMessage(), true));
                }
              });
        }
      }
    });
  }

  public void unsubscribeExpertTopics()
  {
    new BackgroundHandler().post(new Runnable()
    {
      @Override
      public void run()
      {
        for (final String topic : expertTopics)
        {
          FirebaseMessaging.getInstance().unsubscribeFromTopic(topicPrefix + topic)
              .addOnCompleteListener(new OnCompleteListener<Void>()
              {
                @Override
                public void onComplete(Task<Void> task)
                {
                  AppLogger.log(Log.DEBUG, "GcmController", buildTopicLogMessage("Expert", topic, false,
                      task.isSuccessful()));
                }
              }).addOnFailureListener(new OnFailureListener()
              {
                @Override
                public void onFailure(Exception e)
                {
                  AppLogger.log(Log.ERROR, "GcmController", buildTopicErrorMessage("Expert", topic, e.getMessage(),
                      false));
                }
              });
        }
      }
    });
  }

  /**
   * Global topics are always subscribed. Closed and open topics then follow USER_LOGGED_IN, with
   * one group subscribed and the other unsubscribed, so the pair switches with login state.
   */
  public void resubscribeTopics()
  {
    getInstance().subscribeGlobalTopics();

    if (SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false))
    {
      subscribeClosedTopics();
      unsubscribeOpenTopics();
    }
    else
    {
      unsubscribeClosedTopics();
      subscribeOpenTopics();
    }
  }

  /**
   * Example: ("Closed", "X", true, true) gives "Subscription: success: Closed-X", and an empty
   * category gives "Subscription: success: X".
   */
  public String buildTopicLogMessage(String topicCategory, String topic, boolean isSubscribe, boolean isSuccess)
  {
    String msg = isSubscribe ? "Subscription: " : "Unsubscription: ";
    msg += isSuccess ? "success:" : "failure:";
    msg += StringUtils.isNullOrEmpty(topicCategory) ? " " : (" " + topicCategory + "-");
    msg += topic;
    return msg;
  }

  /**
   * Always reports failure. Example: ("Open", "X", "timeout", false) gives "Unsubscription:
   * failure: Open-X: error: timeout".
   */
  public String buildTopicErrorMessage(String topicCategory, String topic, String error, boolean isSubscribe)
  {
    String msg = buildTopicLogMessage(topicCategory, topic, isSubscribe, false);
    msg += ": error: ";
    msg += error;
    return msg;
  }

  /**
   * A body that fails to parse or carries an unknown type is passed to StartupTasks when the
   * message has data, and dropped otherwise. The sender only changes the log text: a value
   * starting with "/topics/" is logged as a topic message. The body is parsed again for dispatch.
   */
  public void onMessageReceived(Context context, RemoteMessage message, String from, String body)
  {
    SlingGCMNotification notification = JsonUtils.fromJson(body, SlingGCMNotification.class);

    if (notification == null || notification.getNotificationType() == null
        || !isValidNotificationType(notification.getNotificationType().ordinal()))
    {
      if (message.getData() != null)
      {
        StartupTasks.getInstance().handleRemoteMessage(context, message);
      }

      return;
    }

    if (from != null && from.startsWith("/topics/"))
    {
      AppLogger.log(Log.DEBUG, "GcmController", "GCM Topic message received : " + body
          + " , received from topic : " + from);
    }
    else
    {
      AppLogger.log(Log.DEBUG, "GcmController", "GCM message received: " + body + " , received from  : "
          + from);
    }

    // send for dispatching
    GcmController.getInstance().dispatchNotification(JsonUtils.fromJson(body, SlingGCMNotification.class));
  }

  /**
   * Accepts exactly the ordinals that SlingGCMNotificationType.values() can index, from 0 up to
   * its length minus one.
   */
  public boolean isValidNotificationType(int notificationType)
  {
    return (notificationType >= 0)
        && (notificationType <= (SlingGCMNotificationType.values().length - 1));
  }
}
