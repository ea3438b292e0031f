/*
 * Runs sign-in for the app as one shared instance. Requests go out through ServiceRequests under
 * fixed request ids, and each result comes back to eventNotify under the same id. Outcomes are
 * then reported onward through ServiceInvoker. handleLoginResponse stores the server's view of the
 * user in SettingsManager, and completeLogin then sets up chat, push, analytics and support for
 * that user; signOut resets most of this state. The controller also keeps the supported-country
 * list with an ISO-to-index map and a selected index, and finds the country from the SIM or an IP
 * lookup. It sends partner number-verification calls and counts their replies, builds install
 * attribution, and retries a failed profile-picture upload.
 */
package com.dordavia.sling.controller;

import static com.framework.core.logging.AppLogger.log;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.framework.core.events.EventManager;
import com.framework.core.events.EventListener;
import com.dordavia.sling.LocalCacheService;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.communication.CommunicationController;
import com.dordavia.sling.communication.S3FileTransferHelper;
import com.dordavia.sling.communication.ServerEndpoints;
import com.dordavia.sling.communication.ServiceRequests;
import com.dordavia.sling.communication.WebServiceRequest;
import com.dordavia.sling.communication.WebServiceResult;
import com.dordavia.sling.database.CountryRepository;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.ui.ServiceInvoker;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.StoreLinks;
import com.dordavia.sling.util.HelpShiftHelper;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.PresenceStatus;
import com.dordavia.sling.util.SessionCloseReason;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.SlingTaskHelper;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeFormatter;
import com.dordavia.sling.model.AppLoginConflict;
import com.dordavia.sling.model.CarrierHEResponse;
import com.dordavia.sling.model.Country;
import com.dordavia.sling.model.CountryAPI;
import com.dordavia.sling.model.EditProfileDetails;
import com.dordavia.sling.model.GetPartnerAPIsResponse;
import com.dordavia.sling.model.InstallReferrerInfo;
import com.dordavia.sling.model.LoginDirectResponse;
import com.dordavia.sling.model.LoginOTPRequest;
import com.dordavia.sling.model.LoginOTPResponse;
import com.dordavia.sling.model.LoginResponse;
import com.dordavia.sling.model.OTPRequest;
import com.dordavia.sling.model.ServerBaseUrls;
import com.dordavia.sling.model.SupportedCountries;
import com.dordavia.sling.model.TranslationConfigurationResponse;
import com.dordavia.sling.model.UpdateUserProfilePic;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.model.VerifiedPartnerData;
import com.dordavia.sling.model.translate.Language;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.razorpay.Checkout;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The constructor registers this instance as an event listener, and eventNotify is that listener's
 * callback. The fields below are plain state shared between the public calls and those callbacks.
 */
public class LoginController implements EventListener {

    /**
     * Created eagerly when the class loads, so the country load and listener registration in the
     * constructor happen once, before getInstance can return.
     */
    private static final LoginController instance = new LoginController();
    private static final String TAG = "LoginController";
    /**
     * Held from editProfile until the 9127 success handler copies it onto the cached user and
     * clears it. A second editProfile call before the reply replaces it.
     */
    private static com.dordavia.sling.model.EditProfileDetails pendingProfileDetails;
    /**
     * The supported countries in list order. countryIndexByIso maps each ISO code to its position
     * here, and selectedCountryIndex points into it, so loadSupportedCountries rebuilds all three
     * together.
     */
    private ArrayList<Country> countries;
    private HashMap<String, Integer> countryIndexByIso;
    /**
     * A position in countries, not an ISO code. sendOtp and getDefaultCountryIso read the country
     * at this position.
     */
    private int selectedCountryIndex;
    /**
     * partnerApiCount is how many partner requests requestPartnerApis sent, and
     * partnerApiResponseCount is how many counted replies have arrived. onPartnerRequestsDone acts
     * only when the two are equal, and then zeroes both.
     */
    private int partnerApiCount = 0;
    private int partnerApiResponseCount = 0;
    /**
     * Only the 9169 success path sets this to true here; callers can reset it with setOtpSent.
     */
    private boolean otpSent = false;
    /**
     * Stays -1 until a login succeeds. The 9170 handler then sets 0 after an OTP login, and the
     * 9171 handler sets 1 after a direct login.
     */
    private int loginType = -1;
    /**
     * Kept as a field so the same handler that posts profilePicRetryTask can also remove a pending
     * run.
     */
    private BackgroundHandler handler = new BackgroundHandler();
    /**
     * One retry of the profile-picture upload, skipped once PROFILE_PICTURE_UPLOADED is true. The
     * upload listener either marks success or queues the next run, so retries chain one minute
     * apart until an upload completes.
     */
    private Runnable profilePicRetryTask = new Runnable() {
        @Override
        public void run() {
            if (!SettingsManager.getInstance().getBoolean("PROFILE_PICTURE_UPLOADED", false)) {
                log(4, TAG, "Retrying Profile Picture Upload ");
                final String username = SettingsManager.getInstance().getString("CHAT_SERVER_USER_NAME", (String) null);
                if (username != null) {
                    // The local file name and the remote key both end with the chat user name.
                    // With no user name stored there is nothing to name the upload after, so the
                    // task only reschedules itself.
                    final String tmp = StoragePaths.getProfileDir() + File.separator + username;
                    final String key = S3FileTransferHelper.getInstance().getProfileFolder() + username;
                    S3FileTransferHelper.getInstance().uploadFile(tmp, key, new ProfilePictureUploadListener(), null);
                } else {
                    scheduleProfilePicRetry();
                }
            }
        }
    };

    public static LoginController getInstance() {
        return instance;
    }

    /**
     * Countries are loaded first, so countryIndexByIso is filled before this instance starts
     * receiving events.
     */
    private LoginController() {
        loadSupportedCountries();
        registerEventListener();
    }

    private void registerEventListener() {
        // Subscribes on channel 3 with the value 1000; eventNotify is the callback for this
        // registration.
        EventManager.getInstance().getChannel(3).register(this, 1000);
    }

    /**
     * Undoes a fixed set of percent escapes: %26 becomes &, %3D becomes =, and %20 or %2520
     * becomes a space. Null or blank input is returned unchanged. For example, a%3Db%26c%3Dd
     * becomes a=b&c=d, which the Play path of getInstallReferrerInfo can then split on &. The
     * order of the last two replacements does not matter, because %2520 does not contain %20.
     */
    public String decodeReferrerParam(String str) {
        if (StringUtils.isNotBlank(str)) {
            str = str.replaceAll("%26", "&");
            str = str.replaceAll("%3D", "=");
            str = str.replaceAll("%20", " ");
            str = str.replaceAll("%2520", " ");
        }
        return str;
    }

    /**
     * Builds campaign, source and medium for the install. It prefers the stored
     * BRANCH_REFERRAL_PAYLOAD when its +clicked_branch_link flag is true, and otherwise falls back
     * to the Play referral payload. A link payload that cannot be parsed is logged and leaves
     * clickedBranchLink false, so the Play payload is used instead.
     */
    public InstallReferrerInfo getInstallReferrerInfo() {
        InstallReferrerInfo installReferrerInfo = new InstallReferrerInfo();
        boolean clickedBranchLink = false;
        String groupId = null;
        String channel = null;
        String campaign = null;
        String feature = null;
        String branchPayload = SettingsManager.getInstance().getString("BRANCH_REFERRAL_PAYLOAD", "");
        if (StringUtils.isNotBlank(branchPayload)) {
            try {
                JSONObject jsonObject = new JSONObject(branchPayload);
                if (jsonObject.has("+clicked_branch_link")) {
                    clickedBranchLink = jsonObject.getBoolean("+clicked_branch_link");
                }
                if (clickedBranchLink) {
                    if (jsonObject.has("utter_group_id")) {
                        groupId = jsonObject.getString("utter_group_id");
                    }
                    if (jsonObject.has("~channel")) {
                        channel = jsonObject.getString("~channel");
                    }
                    if (jsonObject.has("~campaign")) {
                        campaign = jsonObject.getString("~campaign");
                    }
                    if (jsonObject.has("~feature")) {
                        feature = jsonObject.getString("~feature");
                    }
                }
            } catch (Exception e) {
                log(6, TAG, "error in fetching branchReferringParams : " + e.getMessage());
            }
        }
        // Link path: the group id wins over the campaign as the campaign value. A feature of
        // exactly "paid advertising" picks the paid-ads source label and anything else picks the
        // link source label. The channel becomes the medium.
        if (clickedBranchLink) {
            if (StringUtils.isNotBlank(groupId)) {
                installReferrerInfo.setUtmCampaign(groupId);
            } else {
                installReferrerInfo.setUtmCampaign(campaign);
            }
            if (StringUtils.isNotBlank(feature) && feature.equals("paid advertising")) {
                installReferrerInfo.setUtmSource("Facebook Ads");
            } else {
                installReferrerInfo.setUtmSource("Branch");
            }
            installReferrerInfo.setUtmMedium(channel);
        } else {
            // Play path: the payload is decoded first, so escaped separators become real &
            // characters before it is split into key=value parts.
            String playPayload = decodeReferrerParam(SettingsManager.getInstance().getString("GOOGLE_PLAY_REFERRAL_PAYLOAD", ""));
            String[] partsFromGPReferrerResponse = InstallReferrerInfo.getPartsFromGPReferrerResponse(playPayload, "&");
            String campaignId = InstallReferrerInfo.getValueDataFromGPReferrerResponse("campaignid", partsFromGPReferrerResponse);
            String adsPayload = InstallReferrerInfo.getValueDataFromGPReferrerResponse("adsplayload", partsFromGPReferrerResponse);
            String conversion = InstallReferrerInfo.getValueDataFromGPReferrerResponse("conv", partsFromGPReferrerResponse);
            String campaignType = InstallReferrerInfo.getValueDataFromGPReferrerResponse("campaigntype", partsFromGPReferrerResponse);
            String network = InstallReferrerInfo.getValueDataFromGPReferrerResponse("network", partsFromGPReferrerResponse);
            String utmSource = InstallReferrerInfo.getValueDataFromGPReferrerResponse("utm_source", partsFromGPReferrerResponse);
            String utmMedium = InstallReferrerInfo.getValueDataFromGPReferrerResponse("utm_medium", partsFromGPReferrerResponse);
            String utmCampaign = InstallReferrerInfo.getValueDataFromGPReferrerResponse("utm_campaign", partsFromGPReferrerResponse);
            String utmFeature = InstallReferrerInfo.getValueDataFromGPReferrerResponse("utm_feature", partsFromGPReferrerResponse);
            // Either the pair adsplayload plus conv, or the pair campaigntype plus network, marks
            // an app-campaign install. Such installs get the fixed ads source and the UAC medium,
            // with campaignid as the campaign when it is present and null otherwise.
            if ((StringUtils.isNotBlank(adsPayload) && StringUtils.isNotBlank(conversion)) || (StringUtils.isNotBlank(campaignType) && StringUtils.isNotBlank(network))) {
                installReferrerInfo.setUtmCampaign(StringUtils.isNotBlank(campaignId) ? campaignId : null);
                installReferrerInfo.setUtmSource("Google Ads");
                installReferrerInfo.setUtmMedium("UAC");
            } else if (!StringUtils.isNotBlank(utmSource) || !StringUtils.isNotBlank(utmCampaign)) {
                String[] inlineAdParts = InstallReferrerInfo.getPartsFromGPReferrerResponse(playPayload, "\\|");
                if (inlineAdParts.length <= 2 || !inlineAdParts[0].contains("pcampaignid=inline") || !inlineAdParts[1].contains("youtubeads")) {
                    installReferrerInfo.setUtmCampaign(StringUtils.isNotBlank(utmCampaign) ? utmCampaign : null);
                    installReferrerInfo.setUtmSource(StringUtils.isNotBlank(utmSource) ? utmSource : null);
                    installReferrerInfo.setUtmMedium(StringUtils.isNotBlank(utmMedium) ? utmMedium : null);
                } else {
                    installReferrerInfo.setUtmCampaign(null);
                    installReferrerInfo.setUtmSource("Google Ads");
                    installReferrerInfo.setUtmMedium("youtubeads");
                }
            } else {
                // Both utm_source and utm_campaign are present here. If utm_feature or utm_medium
                // equals "paid advertising", the source becomes the paid-ads label. Otherwise, if
                // either equals "marketing", it becomes the link label. In both of those cases the
                // original utm_source moves into the medium. Example: source news, medium
                // marketing and campaign spring give campaign spring, the link source label and
                // medium news.
                installReferrerInfo.setUtmCampaign(utmCampaign);
                boolean paidAdvertising = (StringUtils.isNotBlank(utmFeature) && utmFeature.equals("paid advertising")) || (StringUtils.isNotBlank(utmMedium) && utmMedium.equals("paid advertising"));
                boolean marketing = (StringUtils.isNotBlank(utmFeature) && utmFeature.equals("marketing")) || (StringUtils.isNotBlank(utmMedium) && utmMedium.equals("marketing"));
                installReferrerInfo.setUtmSource(paidAdvertising ? "Facebook Ads" : marketing ? "Branch" : utmSource);
                installReferrerInfo.setUtmMedium(paidAdvertising ? utmSource : marketing ? utmSource : utmMedium);
            }
        }
        return installReferrerInfo;
    }

    /**
     * Schedules one engagement notification at 19:00 for a user in their first four days; a
     * missing signup date (0) skips it. The Calendar field numbers used here are MINUTE (12),
     * SECOND (13), HOUR_OF_DAY (11) and DAY_OF_MONTH (5).
     */
    public void scheduleEngagementNotification() {
        long signupDate = SettingsManager.getInstance().getLong("LOGGED_USER_SIGNUP_DATE", 0L);
        if (signupDate == 0) {
            return;
        }
        // Whole days from signup to now. Only 0 through 3 pass the range check, which gives
        // notification days 1 to 4.
        int daysSinceSignup = TimeFormatter.daysBetween(signupDate, System.currentTimeMillis());
        Calendar instance = Calendar.getInstance();
        instance.set(12, 0);
        instance.set(13, 0);
        if (daysSinceSignup < 0 || daysSinceSignup > 3) {
            return;
        }
        // At or after 19:00 today the slot has passed, so the date moves to tomorrow before the
        // hour is set. Example: a call at 20:15 gives tomorrow at 19:00:00, and a call at 09:40
        // gives today at 19:00:00.
        if (instance.get(11) >= 19) {
            instance.add(5, 1);
        }
        instance.set(11, 19);
        long timeInMillis = instance.getTimeInMillis();
        if (timeInMillis > 0) {
            // Day 1 keeps the defaults above, and days 2, 3 and 4 swap in their own message,
            // analytics label and icon. Example: a user who signed up two days ago gets day 3.
            int day = daysSinceSignup + 1;
            int messageRes = R.string.msg_daily_engagement_day_1;
            int analyticsRes = R.string.anl_engagement_day1;
            int iconRes = R.drawable.engagement_01;
            if (day == 2) {
                messageRes = R.string.msg_daily_engagement_day_2;
                analyticsRes = R.string.anl_engagement_day2;
                iconRes = R.drawable.engagement_02;
            } else if (day == 3) {
                messageRes = R.string.msg_daily_engagement_day_3;
                analyticsRes = R.string.anl_engagement_day3;
                iconRes = R.drawable.engagement_03;
            } else if (day == 4) {
                messageRes = R.string.msg_daily_engagement_day_4;
                analyticsRes = R.string.anl_engagement_day4;
                iconRes = R.drawable.engagement_04;
            }
            SlingTaskHelper.addDailyEngagementNotificationTask(UtterApp.appContext, UtterApp.appContext.getString(messageRes), iconRes, UtterApp.appContext.getString(analyticsRes), timeInMillis, "helpshift://app.example/home");
        }
    }

    public boolean isOtpSent() {
        return this.otpSent;
    }

    public void setOtpSent(boolean otpSent) {
        this.otpSent = otpSent;
    }

    public int getLoginType() {
        return this.loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public boolean isUserLoggedIn() {
        return SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false);
    }

    public String getLoginId() {
        return SettingsManager.getInstance().getString("LOGIN_ID", "");
    }

    /**
     * True only when method is one of the three known login method names and also matches the
     * stored LOGIN_METHOD. Any other argument, or no stored method, gives false.
     */
    public boolean isLoginMethod(String method) {
        String loginMethod = getLoginMethod();
        if (StringUtils.isNullOrBlank(loginMethod)) {
            return false;
        }
        switch (method) {
            case "facebook_login":
                return loginMethod.equals("facebook_login");
            case "google_login":
                return loginMethod.equals("google_login");
            case "otp_phone_number":
                return loginMethod.equals("otp_phone_number");
            default:
                return false;
        }
    }

    /**
     * Logs the verified partner number as the object of a direct-login-number storyline event.
     */
    private void trackPartnerEvent(String number) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(FirebaseStorylineController.KEY_OBJECT, number);
        FirebaseStorylineController.getInstance().logStoryline(FirebaseStorylineController.EVENT_DIRECT_LOGIN_NUMBER, map);
    }

    /**
     * Builds a new sign-in client on each call, using the default sign-in plus profile, id and
     * email. signOut uses one of these clients to sign the account out.
     */
    public com.google.android.gms.auth.api.signin.GoogleSignInClient getGoogleSignInClient(Context context) {
        return GoogleSignIn.getClient(context, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestProfile().requestId().requestEmail().build());
    }

    /**
     * Copies a non-blank email from a direct login onto the current user and saves it. With no
     * current user, or a blank email, nothing changes.
     */
    private void updateUserEmail(LoginDirectResponse loginDirectResponse) {
        com.dordavia.sling.model.UtterUser currentUser = UserSession.getInstance().getCurrentUser();
        if (currentUser != null) {
            String email = loginDirectResponse.getEmail();
            if (StringUtils.isNotBlank(email)) {
                currentUser.setUserEmail(email);
                UserSession.getInstance().saveUser(currentUser);
            }
        }
    }

    /**
     * Blank ids are ignored, so an earlier LOGIN_ID is kept rather than overwritten with an empty
     * value.
     */
    public void saveLoginId(String loginId) {
        if (StringUtils.isNotBlank(loginId)) {
            SettingsManager.getInstance().putString("LOGIN_ID", loginId);
        }
    }

    /**
     * Starts the Play services SMS retriever so an incoming code message can be read, then posts
     * an OTP request. The request carries the phone number, push token, selected country ISO code
     * and store base value. The retriever listeners only log. The request's result comes back to
     * eventNotify as 9169, which sets otpSent on success.
     */
    public void sendOtp(Context context, String phoneNumber) {
        com.google.android.gms.tasks.Task<Void> smsRetrieverTask = com.google.android.gms.auth.api.phone.SmsRetriever.getClient(context).startSmsRetriever();
        smsRetrieverTask.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                log(3, TAG, "SmsRetrieverClient : success");
            }
        });
        smsRetrieverTask.addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                log(3, TAG, "SmsRetrieverClient : failure " + exception.getMessage());
            }
        });
        String iSOCode = null;
        // The country comes from the selected index, not from the phone number. getCountries
        // reloads the list first if it is empty.
        Country country = getInstance().getCountries().get(getInstance().getSelectedCountryIndex());
        if (country != null) {
            iSOCode = country.getISOCode();
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("Content-Type", "application/json");
        String json = JsonUtils.toJson(new OTPRequest(phoneNumber, GcmController.getInstance().getDeviceToken(), iSOCode, StoreLinks.getBaseValue()));
        String url = ServerEndpoints.DeviceLambdaUrls.POST_REQUEST_OTP.getUrl();
        ServiceRequests.executeRequest(url, json, map, 9169, false, true);
    }

    /**
     * Posts the phone number, code, group id, country and install attribution, and the result
     * arrives as 9170. The attribution is rebuilt from the stored referral payloads on every call.
     */
    public void loginWithOtp(String phoneNumber, String otp, String groupId, String countryIsoCode) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Content-Type", "application/json");
        String json = JsonUtils.toJson(new LoginOTPRequest(phoneNumber, groupId, countryIsoCode, StoreLinks.getBaseValue(), true, otp, getInstance().getInstallReferrerInfo()));
        String url = ServerEndpoints.DeviceLambdaUrls.POST_LOGIN_OTP.getUrl();
        ServiceRequests.executeRequest(url, json, map, 9170, false, true);
    }

    /**
     * Finishes a login after handleLoginResponse has stored CHAT_SERVER_USER_NAME and set the user
     * type, since both are read first here. Default-type users fetch chat and payment
     * configuration, and other users go available. The user name then becomes the session user,
     * and push registration runs on a background handler. Analytics, support, crash reporting and
     * live chat are then pointed at the new user.
     */
    public void completeLogin(String loginId) {
        String userName = SettingsManager.getInstance().getString("CHAT_SERVER_USER_NAME", "");
        if (UtterApp.isDefaultUserType) {
            // The chat request config is fetched only when none is cached; the payment config is
            // fetched on every login.
            if (StringUtils.isNullOrEmpty(SettingsManager.getInstance().getString("CHAT_REQUEST_CONFIG", ""))) {
                CommunicationController.getInstance().fetchChatRequestConfig();
            }
            PaymentController.getInstance().fetchPaymentConfig(userName);
        } else {
            CommunicationController.getInstance().updatePresenceStatus(PresenceStatus.AVAILABLE);
        }
        SettingsManager.getInstance().putString("LAST_VERIFIED_MOB_NO", "");
        // Only OTP logins store loginId here. Social logins already saved their platform id in
        // saveLoginMethod, and skipping this step keeps that id.
        if (getLoginMethod().equals("otp_phone_number")) {
            saveLoginId(loginId);
        }
        SettingsManager.getInstance().putBoolean("USER_LOGGED_IN", true);
        SettingsManager.getInstance().putString("USERS_DIRECTORY", userName);
        SettingsManager.getInstance().putString("LAST_LOGGED_USER_NAME", userName);
        // Phone logins keep the selected country. Facebook and Google logins take
        // IP_DETECTED_COUNTRY instead, falling back to the current selection, and the selected
        // index is moved to match before USER_COUNTRY is written.
        String defaultCountryIso = getInstance().getDefaultCountryIso();
        if (getInstance().isLoginMethod("facebook_login") || getInstance().isLoginMethod("google_login")) {
            defaultCountryIso = SettingsManager.getInstance().getString("IP_DETECTED_COUNTRY", defaultCountryIso);
            getInstance().setSelectedCountryIndex(getInstance().getCountryIndex(defaultCountryIso));
        }
        SettingsManager.getInstance().putString("USER_COUNTRY", defaultCountryIso);
        UserSession.getInstance().setUserName(userName);
        // The user record is loaded only when the session does not already hold this user.
        if (!UserSession.getInstance().userExists(userName)) {
            UserSession.getInstance().loadUser(userName);
        }
        log(3, TAG, "Self user set to :" + userName);
        // Push registration and the topic changes run on a BackgroundHandler rather than on the
        // caller's thread.
        new BackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                GcmController.getInstance().sendRegistrationToServer(true);
                GcmController.getInstance().subscribeClosedTopics();
                GcmController.getInstance().unsubscribeOpenTopics();
            }
        });
        // Translation config is fetched only for default-type users with a session user name;
        // fetchTranslationConfig checks the user type again itself.
        if (UserSession.getInstance().getUserName() != null && UtterApp.isDefaultUserType) {
            getInstance().fetchTranslationConfig();
        }
        AnalyticsHelper.getInstance().setUserId(userName);
        AnalyticsHelper.getInstance().restartSession();
        AnalyticsHelper.setUserIdentity(UtterApp.appContext, userName);
        HelpShiftHelper.getInstance().showSupport();
        HelpShiftHelper.getInstance().logBotStats();
        AnalyticsHelper.logBotStats(UtterApp.appContext);
        com.crashlytics.android.Crashlytics.setUserIdentifier(UserSession.getInstance().getUserName());
        LiveChatController.getInstance().sendUserDetails();
        GcmController.getInstance().subscribeExpertTopics();
        // The Play referral payload is logged at every login where one is stored, not only at the
        // first.
        String playReferralPayload = SettingsManager.getInstance().getString("GOOGLE_PLAY_REFERRAL_PAYLOAD", "");
        if (StringUtils.isNotBlank(playReferralPayload)) {
            FirebaseStorylineController.getInstance().logInstallReferrer(FirebaseStorylineController.EVENT_GOOGLE_PLAY, playReferralPayload);
        }
    }

    /**
     * Resets per-user settings to their signed-out values, clears the local cache and ends any
     * active chat session. It then disconnects from the server and logs out of the support, social
     * sign-in, analytics and payment integrations. The translation flags are set back to true
     * rather than cleared. The three sort-order settings are removed entirely, so reads fall back
     * to their defaults.
     */
    public void signOut() {
        GcmController.getInstance().unsubscribeExpertTopics();
        LiveChatController.getInstance().removeUser();
        SettingsManager.getInstance().putInt("GROUP_ID", -1);
        SettingsManager.getInstance().putBoolean("IS_OLD_USER", false);
        SettingsManager.getInstance().putBoolean("IS_SMS_VERIFICATION_DONE", false);
        SettingsManager.getInstance().putBoolean("IS_ROBI_API_RESPONSE_RECEIVED", false);
        SettingsManager.getInstance().putBoolean("IS_ROBI_CUSTOMER", false);
        SettingsManager.getInstance().putString("ROBI_USER_PHONE_NUMBER", "");
        SettingsManager.getInstance().putString("PRIMARY_TRANSLATE_TARGET_DEFAULT", "");
        SettingsManager.getInstance().putString("LAST_MOB_NO_ENTERED_FOR_VERIFICATION", "");
        SettingsManager.getInstance().putBoolean("IS_AUTO_SCROLL_DONE", false);
        SettingsManager.getInstance().putBoolean("HAS_SEEN_BOT_WALKTHROUGH", false);
        SettingsManager.getInstance().putBoolean("SHOULD_PLAY_CHAT_SOUND", false);
        SettingsManager.getInstance().putBoolean("IS_OTHER_COUNTRY", false);
        SettingsManager.getInstance().putBoolean("TRENDS_UPDATED", false);
        SettingsManager.getInstance().putString("TRENDING_TOPICS", "");
        SettingsManager.getInstance().putBoolean("PAYMENT_DIALOG_DISMISSED", false);
        SettingsManager.getInstance().putBoolean("IS_TRANSLATION_ENABLED", true);
        SettingsManager.getInstance().putBoolean("IS_MEANING_TRANSLATION_ENABLED", true);
        SettingsManager.getInstance().putInt("CARRIER_SUBSCRIPTION_TYPE", -1);
        SettingsManager.getInstance().putInt("HELPSHIFT_MESSAGE_COUNT", 0);
        SettingsManager.getInstance().putBoolean("HAS_SEEN_WALKTHROUGH_ANIMATION", false);
        LocalCacheService.getInstance(UtterApp.appContext).clear();
        // The session id is read while the session is still active, before endSession, and is then
        // reported as closed by the client.
        if (ChatController.getInstance().isSessionActive()) {
            long sessionId = ChatController.getInstance().getSession().getSessionId();
            ChatController.getInstance().endSession();
            ChatController.getInstance().reportAckStatus(SessionCloseReason.CLIENT_TERMINATED, sessionId);
            log(3, TAG, "Closed active session with sessionId while signing out : " + sessionId);
        }
        CommunicationController.getInstance().disconnectFromServer();
        HelpShiftHelper.getInstance().logout();
        com.facebook.login.LoginManager.getInstance().logOut();
        FirebaseStorylineController.getInstance().logStoryline(FirebaseStorylineController.EVENT_LOGOUT, (HashMap) null);
        AnalyticsHelper.setUserIdentity(UtterApp.appContext, null);
        Checkout.clearUserData(UtterApp.appContext);
        getInstance().getGoogleSignInClient(UtterApp.appContext).signOut();
        SettingsManager.getInstance().removeSetting("UNANSWERED_IS_ASCENDING");
        SettingsManager.getInstance().removeSetting("ANSWERED_IS_ASCENDING");
        SettingsManager.getInstance().removeSetting("CLOSED_IS_ASCENDING");
        log(4, TAG, "Signed out");
    }

    /**
     * Stores the server's view of the user from an OTP or direct login. Role 1 makes the user
     * non-default (LOGGED_USER_TYPE 2) and preloads collection data. Any other role makes a
     * default user (type 1), stores the old-user flag, marks SMS verification done, and copies a
     * direct login's email. After that come the login method, the analytics event, the signup
     * date, the group id and a forced storage configuration sync.
     */
    private void handleLoginResponse(LoginResponse loginResponse) {
        SettingsManager.getInstance().putString("CHAT_SERVER_USER_NAME", loginResponse.getUserName());
        SettingsManager.getInstance().putBoolean("IS_PROFILE_UPDATE_MANDATORY", loginResponse.isProfileMandatory());
        SettingsManager.getInstance().putBoolean("IS_OTHER_COUNTRY", loginResponse.isOtherCountry());
        if (loginResponse.getRole() == 1) {
            UtterApp.isDefaultUserType = false;
            SettingsManager.getInstance().putInt("LOGGED_USER_TYPE", 2);
            CollectionController.getInstance().preLoadCollectionData();
        } else {
            UtterApp.isDefaultUserType = true;
            SettingsManager.getInstance().putInt("LOGGED_USER_TYPE", 1);
            SettingsManager.getInstance().putBoolean("IS_OLD_USER", loginResponse.isUserOld());
            SettingsManager.getInstance().putBoolean("IS_SMS_VERIFICATION_DONE", true);
            if (loginResponse instanceof LoginDirectResponse) {
                updateUserEmail((LoginDirectResponse) loginResponse);
            }
        }
        saveLoginMethod(loginResponse);
        Bundle bundle = new Bundle();
        String currentUserId = UserSession.getInstance().getUserName();
        if (!StringUtils.isNullOrEmpty(currentUserId)) {
            bundle.putString("utter_user_id", currentUserId);
        }
        // OTP responses carry no signup method of their own, so they are reported as
        // otp_phone_number.
        String signupMethod = "otp_phone_number";
        if (loginResponse instanceof LoginDirectResponse) {
            signupMethod = ((LoginDirectResponse) loginResponse).getSignupMethod();
        }
        // First logins are reported as sign-ups and later ones as logins, both with the same
        // method and user-id bundle.
        if (loginResponse.isFirstLogin()) {
            AnalyticsHelper.logSignUp(UtterApp.appContext, signupMethod, bundle);
        } else {
            AnalyticsHelper.logLogin(UtterApp.appContext, signupMethod, bundle);
        }
        SettingsManager.getInstance().putLong("LOGGED_USER_SIGNUP_DATE", loginResponse.getCreationDate());
        SettingsManager.getInstance().putString("LAST_LOGGED_USER_NAME", loginResponse.getUserName());
        FirebaseStorylineController.getInstance().onUserLogin(loginResponse.getUserName());
        SettingsManager.getInstance().putInt("GROUP_ID", loginResponse.getGroupId());
        AppConfigurationController.getInstance().syncStorageConfiguration(true);
    }

    /**
     * Keeps the details in pendingProfileDetails so the 9127 success handler can copy them onto
     * the cached user. The payload is also written to the log.
     */
    public void editProfile(com.dordavia.sling.model.EditProfileDetails editProfileDetails) {
        pendingProfileDetails = editProfileDetails;
        String json = JsonUtils.toJson(editProfileDetails);
        log(4, TAG, "EditProfile Payload = " + editProfileDetails);
        HashMap<String, String> map = new HashMap<>();
        map.put("Content-Type", "application/json");
        ServiceRequests.executeRequest(ServerEndpoints.DeviceApiUrls.POST_EDIT_PROFILE_DETAILS.getUrl(), json, map, 9127, false);
    }

    /**
     * Posts the picture update as request id 9133 with a JSON content type.
     */
    public void updateProfilePic(com.dordavia.sling.model.UpdateUserProfilePic updateUserProfilePic) {
        String json = JsonUtils.toJson(updateUserProfilePic);
        HashMap<String, String> map = new HashMap<>();
        map.put("Content-Type", "application/json");
        ServiceRequests.executeRequest(ServerEndpoints.DeviceApiUrls.POST_UPDATE_PROFILE_PIC.getUrl(), json, map, 9133, false);
    }

    /**
     * Removes any pending retry before posting, so at most one retry is queued at a time. It runs
     * after 60000 ms, which is one minute.
     */
    public void scheduleProfilePicRetry() {
        handler.removeCallbacks(profilePicRetryTask);
        handler.postDelayed(profilePicRetryTask, 60000L);
    }

    public void cancelProfilePicRetry() {
        handler.removeCallbacks(profilePicRetryTask);
    }

    /**
     * Lower-cases with Locale.ROOT, so the code comes out the same whatever the device language; a
     * null promoCode throws here. The result comes back as 9146.
     */
    public void verifyInstitutionCode(String promoCode) {
        String json = JsonUtils.toJson(JsonUtils.toJsonObject("promoCode", promoCode.toLowerCase(Locale.ROOT)));
        HashMap<String, String> map = new HashMap<>();
        map.put("Content-Type", "application/json");
        ServiceRequests.executeRequest(ServerEndpoints.DeviceApiUrls.POST_VERIFY_INSTITUTION_CODE.getUrl(), json, map, 9146, false, true);
    }

    /**
     * Uses the same lower-casing as verifyInstitutionCode. The 9147 success handler stores the
     * returned group id and refreshes catalogues, payment config and trending topics.
     */
    public void applyInstitutionCode(String userName, String promoCode) {
        String json = JsonUtils.toJson(JsonUtils.toJsonObject(new String[]{"userName", "promoCode"}, new String[]{userName, promoCode.toLowerCase(Locale.ROOT)}));
        HashMap<String, String> map = new HashMap<>();
        map.put("Content-Type", "application/json");
        ServiceRequests.executeRequest(ServerEndpoints.DeviceApiUrls.POST_APPLY_INSTITUTION_CODE.getUrl(), json, map, 9147, false, true);
    }

    /**
     * When the SIM gives a country, server configuration is fetched now. Otherwise
     * detectCountryFromSim has sent an IP lookup, and the 9140 handler fetches the configuration
     * once that country arrives.
     */
    void initAppApis() {
        log(4, TAG, "calling AppInitAPIs");
        if (getInstance().detectCountryFromSim(UtterApp.appContext)) {
            CommunicationController.getInstance().fetchServerConfiguration();
        }
    }

    /**
     * True when nothing is stored, when either device API base URL is blank, or when the two
     * differ; only equal non-blank URLs count as unchanged. Example: stored X and new X give
     * false, X and Y give true, and a blank on either side gives true.
     */
    boolean baseUrlsChanged(ServerBaseUrls serverBaseUrls) {
        ServerBaseUrls storedBaseUrls = SettingsManager.getInstance().getObject("BASE_URLS", ServerBaseUrls.class);
        if (storedBaseUrls == null) {
            return true;
        }
        String storedDeviceApiBaseUrl = storedBaseUrls.getSpringBootDeviceApiBaseUrl();
        String newDeviceApiBaseUrl = serverBaseUrls.getSpringBootDeviceApiBaseUrl();
        return (!StringUtils.isNotBlank(storedDeviceApiBaseUrl) || !StringUtils.isNotBlank(newDeviceApiBaseUrl)) || !storedDeviceApiBaseUrl.equals(newDeviceApiBaseUrl);
    }

    /**
     * Reloads when the list or the map is null or empty, so callers can index into both
     * afterwards.
     */
    public void ensureCountriesLoaded() {
        if (this.countries == null || this.countries.isEmpty() || this.countryIndexByIso == null || this.countryIndexByIso.isEmpty()) {
            loadSupportedCountries();
        }
    }

    /**
     * Reads the cached supported-country list, if any, and lets CountryRepository filter its
     * countries by it; with nothing cached, null is passed. The ISO map is rebuilt from list
     * positions, so a duplicate ISO code keeps its later position. The selected index comes from
     * the session user's country, or IN when that user is not found. With no session user it comes
     * from USER_COUNTRY, which defaults to IN.
     */
    private void loadSupportedCountries() {
        ArrayList supportedCountryList = null;
        String storedCountries = SettingsManager.getInstance().getString("SUPPORTED_COUNTRIES_LIST", "");
        if (!StringUtils.isNullOrEmpty(storedCountries)) {
            supportedCountryList = JsonUtils.fromJson(storedCountries, SupportedCountries.class).getSupportedCountryList();
        }
        this.countries = CountryRepository.getInstance().filterCountries(supportedCountryList);
        int size = this.countries.size();
        this.countryIndexByIso = new HashMap<>();
        for (int i = 0; i < size; i++) {
            this.countryIndexByIso.put(this.countries.get(i).getISOCode(), Integer.valueOf(i));
        }
        if (!StringUtils.isNullOrEmpty(UserSession.getInstance().getUserName())) {
            com.dordavia.sling.model.UtterUser user = UserSession.getInstance().getUser(UserSession.getInstance().getUserName());
            if (user != null) {
                this.selectedCountryIndex = getCountryIndex(user.getCountryISOCode());
            } else {
                this.selectedCountryIndex = getCountryIndex("IN");
            }
        } else {
            this.selectedCountryIndex = getCountryIndex(SettingsManager.getInstance().getString("USER_COUNTRY", "IN"));
        }
    }

    /**
     * Returns the list position for an ISO code. An unknown code is logged and mapped to the
     * position of IN instead. Example: with IN at position 0, an unknown code ZZ returns 0.
     */
    public int getCountryIndex(String isoCode) {
        Integer index = this.countryIndexByIso.get(isoCode);
        if (index != null) {
            return index.intValue();
        }
        log(4, TAG, "FATAL! SETTING DEFAULT CODE AS INDIA" + isoCode);
        return this.countryIndexByIso.get("IN").intValue();
    }

    /**
     * Reloads when the list is null or empty; unlike ensureCountriesLoaded, it does not check the
     * ISO map.
     */
    public ArrayList<Country> getCountries() {
        if (this.countries == null || this.countries.isEmpty()) {
            loadSupportedCountries();
        }
        return this.countries;
    }

    public int getSelectedCountryIndex() {
        return this.selectedCountryIndex;
    }

    public void setSelectedCountryIndex(int selectedCountryIndex) {
        this.selectedCountryIndex = selectedCountryIndex;
    }

    /**
     * Prefers the SIM's country code and returns true right after storing it. With no telephony
     * service or a blank code, it sends the IP lookup as 9140 and returns false, so the country
     * arrives later through eventNotify.
     */
    public boolean detectCountryFromSim(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String simCountryIso = telephonyManager.getSimCountryIso();
            if (StringUtils.isNotBlank(simCountryIso)) {
                // Upper-cased to match the ISO codes used elsewhere, such as the IN default.
                String upperCase = simCountryIso.toUpperCase();
                setDetectedCountry(upperCase);
                log(4, TAG, "Detected countryISOCode from SIM = " + upperCase);
                return true;
            }
        }
        // No SIM country available, fall back to the IP based lookup
        ServiceRequests.executeRequest(ServerEndpoints.DeviceApiUrls.GET_LOCATION_FROM_IP_API_URL.getUrl(), (HashMap) null, (HashMap) null, 9140, false, true);
        return false;
    }

    /**
     * Only default-type users send this request; the queued request's result arrives as 9166.
     */
    public void fetchTranslationConfig() {
        if (UtterApp.isDefaultUserType) {
            String json = JsonUtils.toJson(JsonUtils.toJsonObject("userName", UserSession.getInstance().getUserName()));
            HashMap<String, String> map = new HashMap<>();
            map.put("Content-Type", "application/json");
            ServiceRequests.enqueueRequest(ServerEndpoints.DeviceApiUrls.POST_GET_TRANSLATION_CONFIG_FOR_LEARNER.getUrl(), json, map, 9166, false);
        }
    }

    public Country getCountryByIso(String isoCode) {
        return CountryRepository.getInstance().findCountry(isoCode);
    }

    /**
     * An unknown ISO code gives an empty string rather than null.
     */
    public String getCurrencySymbol(String isoCode) {
        Country countryByIso = getCountryByIso(isoCode);
        return countryByIso == null ? "" : countryByIso.getCurrencySymbol();
    }

    /**
     * The group id of a clicked branch link, or null. The OTP login sends it as the group id and
     * the storyline logs it as the campaign promo code.
     */
    public String getUnsetValue() {
        // An empty or invalid payload throws in the JSONObject constructor and ends up as null. A
        // payload whose clicked flag is missing or false, or one with no group id, also gives
        // null.
        try {
            JSONObject jsonObject = new JSONObject(SettingsManager.getInstance().getString("BRANCH_REFERRAL_PAYLOAD", ""));
            if (jsonObject.optBoolean("+clicked_branch_link")) {
                return jsonObject.optString("utter_group_id", null);
            }
        } catch (Exception e) {
            log(6, TAG, "error in reading branch group id : " + e.getMessage());
        }
        return null;
    }

    /**
     * An unknown ISO code gives an empty string rather than null.
     */
    public String getCountryName(String isoCode) {
        Country countryByIso = getCountryByIso(isoCode);
        return countryByIso == null ? "" : countryByIso.getName();
    }

    /**
     * Clears any earlier verified number, resets the reply counter, and sends one request per
     * partner entry. A null or empty list sends nothing and leaves the stored data as it was.
     * eventNotify receives the replies in its cases 1, 2 and 3.
     */
    public void requestPartnerApis(ArrayList<CountryAPI> countryApis) {
        if (countryApis == null || countryApis.isEmpty()) {
            return;
        }
        SettingsManager.getInstance().putString("VERIFIED_PARTNER_DATA_JSON", "");
        this.partnerApiCount = countryApis.size();
        this.partnerApiResponseCount = 0;
        for (int i = 0; i < this.partnerApiCount; i++) {
            CountryAPI countryAPI = countryApis.get(i);
            // Partner 3 also has its URL stored under its own setting.
            if (countryAPI.getPartnerId() == 3) {
                SettingsManager.getInstance().putString("OOREDOO_KUWAIT_HE_URL", countryAPI.getPartnerAPIURL());
            }
            HashMap<String, String> map = new HashMap<>();
            map.put("Content-Type", "application/json");
            // The partner id doubles as the event id of the response
            ServiceRequests.executeRequest(countryAPI.getPartnerAPIURL(), (HashMap) null, map, countryAPI.getPartnerId(), false);
        }
    }

    /**
     * Extracts a verified phone number from a partner reply, or returns null. Partner 1 replies
     * are plain text. Partners 2 and 3 reply in JSON, and their subscription type is stored as a
     * side effect. Any other partner id gives null.
     */
    public String parseVerifiedPartnerResponse(String response, int partnerId) {
        switch (partnerId) {
            case 1: {
                String result = null;
                // The text is split on colons, >> and newlines, and the first part containing
                // msisdn is found; the last part is never checked as a key. The number is read
                // only when the next part contains Value and one more part follows it. The loop
                // stops at that first msisdn either way.
                String[] parts = response.split("(:|>>|\n)");
                int index = 0;
                while (index < parts.length - 1) {
                    if (!parts[index].contains("msisdn")) {
                        index++;
                        continue;
                    }
                    if (index + 1 < parts.length - 1 && parts[index + 1].contains("Value") && index + 2 < parts.length) {
                        // Whitespace is stripped. The first three digits must be 880 and the next
                        // two must be 18, and the number is returned without its country code.
                        // Example: parts msisdn, Value and "880 181234" give 880181234, country
                        // code 880, local number 181234 and prefix 18, so 181234 is returned. A
                        // short or non-numeric value throws, is logged, and leaves null.
                        String msisdn = parts[index + 2].replaceAll("\\s+", "");
                        try {
                            int countryCode = Integer.parseInt(msisdn.substring(0, 3));
                            String localNumber = msisdn.substring(3);
                            int operatorPrefix = Integer.parseInt(localNumber.substring(0, 2));
                            if (countryCode == 880 && operatorPrefix == 18) {
                                result = localNumber;
                            }
                        } catch (Exception e) {
                            log(6, TAG, "MSISDN Casting Exception" + e.getLocalizedMessage());
                        }
                    }
                    break;
                }
                return result;
            }
            case 2:
            case 3:
                // Partners 2 and 3 share one JSON shape. A null parse gives null. The subscription
                // type is stored before the contact number is checked, so it is stored even when
                // the number is blank.
                CarrierHEResponse carrierHEResponse = JsonUtils.fromJson(response, CarrierHEResponse.class);
                if (carrierHEResponse == null) {
                    return null;
                }
                SettingsManager.getInstance().putInt("CARRIER_SUBSCRIPTION_TYPE", carrierHEResponse.getSubsType());
                String contactNumber = carrierHEResponse.getContactNumber();
                if (StringUtils.isNotBlank(contactNumber)) {
                    return contactNumber;
                }
                return null;
            default:
                return null;
        }
    }

    /**
     * Picks a translation language only when none is set yet and the stored supported-language
     * JSON has a non-empty list. The order of preference is PRIMARY_TRANSLATE_TARGET_DEFAULT
     * (default hi), then hi, then the first listed language. Only the last two paths write the
     * choice back as the primary default.
     */
    public void setDefaultTranslationLanguage() {
        if (UserSettingsController.getInstance().hasTranslationLanguageCode()) {
            return;
        }
        String supportedLanguages = SettingsManager.getInstance().getString("SUPPORTED_LANGUAGES", "");
        if (StringUtils.isNullOrEmpty(supportedLanguages)) {
            return;
        }
        TranslationConfigurationResponse translationConfigurationResponse = (TranslationConfigurationResponse) WebServiceRequest.fromJson(TranslationConfigurationResponse.class, supportedLanguages);
        if (translationConfigurationResponse == null) {
            return;
        }
        ArrayList languages = translationConfigurationResponse.getLanguages();
        if (languages == null || languages.isEmpty()) {
            return;
        }
        String primaryLanguage = SettingsManager.getInstance().getString("PRIMARY_TRANSLATE_TARGET_DEFAULT", "hi");
        if (translationConfigurationResponse.isLanguageCodePresent(primaryLanguage)) {
            UserSettingsController.getInstance().setTranslationLanguageCode(primaryLanguage);
            log(4, TAG, "setDefaultLanguage : primary language from server " + primaryLanguage);
            return;
        }
        if (translationConfigurationResponse.isLanguageCodePresent("hi")) {
            UserSettingsController.getInstance().setTranslationLanguageCode("hi");
            log(4, TAG, "setDefaultLanguage : set to hindi hi");
        } else {
            UserSettingsController.getInstance().setTranslationLanguageCode(((Language) languages.get(0)).getLanguage());
            log(4, TAG, "setDefaultLanguage : setting first language from list " + ((Language) languages.get(0)).getLanguage());
        }
        SettingsManager.getInstance().putString("PRIMARY_TRANSLATE_TARGET_DEFAULT", UserSettingsController.getInstance().getTranslationLanguageCode2());
    }

    /**
     * The selected country's ISO code, or an empty string when the list holds null at that
     * position.
     */
    public String getDefaultCountryIso() {
        Country country = getCountries().get(getInstance().getSelectedCountryIndex());
        String iSOCode = null;
        if (country != null) {
            iSOCode = country.getISOCode();
        }
        return iSOCode == null ? "" : iSOCode;
    }

    /**
     * True when a profile update is not mandatory, or when it is and the user's mandatory fields
     * are complete. A null user passes only in the first case.
     */
    public boolean isProfileSufficient(com.dordavia.sling.model.UtterUser utterUser) {
        return !SettingsManager.getInstance().getBoolean("IS_PROFILE_UPDATE_MANDATORY", false) || isUserProfileCompleted(utterUser);
    }

    public boolean isUserProfileCompleted(com.dordavia.sling.model.UtterUser utterUser) {
        return utterUser != null && utterUser.isMandatoryProfileCompleted();
    }

    /**
     * Serves both SIM and IP detection, so IP_DETECTED_COUNTRY is written from the SIM as well.
     * The index goes through getCountryIndex, so an unsupported code selects the IN position while
     * USER_COUNTRY keeps the raw code.
     */
    private void setDetectedCountry(String isoCode) {
        setSelectedCountryIndex(getCountryIndex(isoCode));
        SettingsManager.getInstance().putString("USER_COUNTRY", isoCode);
        SettingsManager.getInstance().putString("IP_DETECTED_COUNTRY", isoCode);
        ServiceInvoker.invokeService(8, 122, isoCode);
    }

    /**
     * Called after each failed or empty partner reply, and acts only once every sent request has
     * replied. It then zeroes both counters. Unless a number was verified in the meantime, it
     * reports that no partner verified the user, with one code when partner 1 replied last and
     * another for partners 2 or 3. Example: with three requests sent, only the third counted reply
     * reaches the report.
     */
    private void onPartnerRequestsDone(boolean robiPartner) {
        if (this.partnerApiResponseCount == this.partnerApiCount) {
            this.partnerApiCount = 0;
            this.partnerApiResponseCount = 0;
            if (!StringUtils.isNullOrEmpty(SettingsManager.getInstance().getString("VERIFIED_PARTNER_DATA_JSON", ""))) {
                return;
            }
            ServiceInvoker.invokeService(8, robiPartner ? 202 : 210, null);
        }
    }

    /**
     * Handles results of the requests this controller sends, keyed by request id, plus partner
     * replies keyed by partner id 1 to 3. A result type of 0 carries a status code and body, and
     * type 1 is treated as a failed request. Unknown ids and other types return 3. Handled results
     * return 1, or 2 for the OTP request and the two login ids.
     */
    @Override
    public int eventNotify(int eventId, Object data) {
        // Edit profile: 200 applies pendingProfileDetails to the cached user and saves it. 422
        // means the display name is taken, 409 the contact number, and 401 unauthorized. 400, any
        // other code, or a failed request reports a general failure.
        if (eventId == 9127) {
            WebServiceResult editProfileResult = (WebServiceResult) data;
            switch (editProfileResult.getType()) {
                case 0:
                    int responseCode = editProfileResult.getStatusCode();
                    if (responseCode != 200) {
                        if (responseCode != 400) {
                            if (responseCode != 401) {
                                if (responseCode != 409) {
                                    if (responseCode != 422) {
                                        ServiceInvoker.invokeService(8, 106, null);
                                    } else {
                                        ServiceInvoker.invokeService(8, 205, null);
                                        log(4, TAG, "Display Name exists");
                                    }
                                } else {
                                    ServiceInvoker.invokeService(8, 94, null);
                                    log(4, TAG, "Contact No. exists");
                                }
                            } else {
                                ServiceInvoker.invokeService(8, 107, null);
                                log(4, TAG, "Unauthorized");
                            }
                        } else {
                            ServiceInvoker.invokeService(8, 106, null);
                            log(4, TAG, "Bad Request");
                        }
                    } else {
                        // The user is saved even when no pending details exist, so a reply without
                        // a matching editProfile call only re-saves the cached user.
                        com.dordavia.sling.model.UtterUser user = UserSession.getInstance().getUser(UserSession.getInstance().getUserName());
                        if (pendingProfileDetails != null) {
                            user.setFullName(pendingProfileDetails.getFullName());
                            user.setContactNo(pendingProfileDetails.getContactNo());
                            user.setCountryISOCode(pendingProfileDetails.getCountryISOCode());
                            user.setDisplayName(pendingProfileDetails.getDisplayName());
                            user.setUserEmail(pendingProfileDetails.getEmail());
                            LiveChatController.getInstance().sendUserDetails();
                            ServiceInvoker.invokeService(8, 66, user.getId());
                            pendingProfileDetails = null;
                        }
                        UserSession.getInstance().saveUser(user);
                        ServiceInvoker.invokeService(8, 105, null);
                        log(4, TAG, "Edit Profile success");
                    }
                    return 1;
                case 1:
                    ServiceInvoker.invokeService(8, 106, null);
                    log(4, TAG, "Request Failure");
                    return 1;
                default:
                    return 3;
            }
        }
        // IP lookup: the country field of a 200 body becomes the detected country, and server
        // configuration is fetched after it, as initAppApis does on the SIM path. A missing field,
        // an unreadable body or a non-200 code leaves the country unchanged.
        if (eventId == 9140) {
            WebServiceResult locationResult = (WebServiceResult) data;
            switch (locationResult.getType()) {
                case 0:
                    if (locationResult.getStatusCode() == 200) {
                        String response = (String) locationResult.getBody();
                        String countryIso;
                        try {
                            countryIso = JsonUtils.getStringField(response, "country", null);
                            if (countryIso == null) {
                                log(4, TAG, "GET_LOCATION_FROM_IP Request Failure");
                                return 1;
                            }
                        } catch (Exception e) {
                            log(4, TAG, "GET_LOCATION_FROM_IP Request Failure");
                            return 1;
                        }
                        setDetectedCountry(countryIso);
                        CommunicationController.getInstance().fetchServerConfiguration();
                        log(4, TAG, "Detected countryISOCode from IP API = " + countryIso);
                    }
                    return 1;
                case 1:
                    log(4, TAG, "Request Failure");
                    return 1;
                default:
                    return 3;
            }
        }
        // Supported countries: on 200 the list is cached with a success timestamp, and the
        // in-memory list, map and selected index are rebuilt before success is reported. Every
        // other outcome reports the same failure.
        if (eventId == 9156) {
            WebServiceResult countriesResult = (WebServiceResult) data;
            switch (countriesResult.getType()) {
                case 0:
                    int responseCode = countriesResult.getStatusCode();
                    if (responseCode != 200) {
                        if (responseCode != 400) {
                            ServiceInvoker.invokeService(8, 173, null);
                        } else {
                            ServiceInvoker.invokeService(8, 173, null);
                            log(4, TAG, "Bad Request");
                        }
                    } else {
                        SupportedCountries supportedCountries = (SupportedCountries) WebServiceRequest.fromJson(SupportedCountries.class, countriesResult.getBody().toString());
                        SettingsManager.getInstance().putString("SUPPORTED_COUNTRIES_LIST", JsonUtils.toJson(supportedCountries));
                        SettingsManager.getInstance().putLong("SUPPORTED_COUNTRIES_LAST_SUCCESS_TS", System.currentTimeMillis());
                        loadSupportedCountries();
                        ServiceInvoker.invokeService(8, 172, null);
                        log(4, TAG, "Get Supported Countries success");
                    }
                    return 1;
                case 1:
                    ServiceInvoker.invokeService(8, 173, null);
                    log(4, TAG, "Request Failure");
                    return 1;
                default:
                    return 3;
            }
        }
        // Translation config: on 200 the primary code and the raw language JSON are stored before
        // setDefaultTranslationLanguage reads them. 400 only logs, while other codes and failed
        // requests report failure.
        if (eventId == 9166) {
            WebServiceResult translationResult = (WebServiceResult) data;
            switch (translationResult.getType()) {
                case 0:
                    int responseCode = translationResult.getStatusCode();
                    if (responseCode != 200) {
                        if (responseCode != 400) {
                            ServiceInvoker.invokeService(8, 144, null);
                            log(4, TAG, "POST_GET_TRANSLATION_CONFIG_FOR_LEARNER failure. Response code = " + translationResult.getStatusCode());
                        } else {
                            log(4, TAG, "Bad Request");
                        }
                    } else {
                        TranslationConfigurationResponse translationConfigurationResponse = (TranslationConfigurationResponse) WebServiceRequest.fromJson(TranslationConfigurationResponse.class, translationResult.getBody().toString());
                        SettingsManager.getInstance().putString("PRIMARY_TRANSLATE_TARGET_DEFAULT", translationConfigurationResponse.getPrimaryTranslationCode());
                        SettingsManager.getInstance().putString("SUPPORTED_LANGUAGES", translationResult.getBody().toString());
                        getInstance().setDefaultTranslationLanguage();
                        ServiceInvoker.invokeService(8, 143, translationConfigurationResponse);
                        log(4, TAG, "POST_GET_TRANSLATION_CONFIG_FOR_LEARNER success");
                    }
                    return 1;
                case 1:
                    log(4, TAG, "POST_GET_TRANSLATION_CONFIG_FOR_LEARNER Failure");
                    ServiceInvoker.invokeService(8, 144, null);
                    return 1;
                default:
                    return 3;
            }
        }
        // Partner replies return 3 at once when a number is already verified, so later replies are
        // not counted. Otherwise each reply is counted before its outcome is handled, which keeps
        // the count comparable with partnerApiCount.
        switch (eventId) {
            case 1: {
                if (!StringUtils.isNullOrEmpty(SettingsManager.getInstance().getString("VERIFIED_PARTNER_DATA_JSON", ""))) {
                    return 3;
                }
                this.partnerApiResponseCount++;
                WebServiceResult partnerResult = (WebServiceResult) data;
                switch (partnerResult.getType()) {
                    case 0:
                        if (partnerResult.getStatusCode() == 200) {
                            // Partner 1 replies are logged to the storyline with their number,
                            // even when it is null. A found number is saved as
                            // VERIFIED_PARTNER_DATA_JSON with this partner's id, which also stops
                            // the counting of later replies.
                            String partnerNumber = parseVerifiedPartnerResponse(partnerResult.getBody().toString(), 1);
                            HashMap<String, Object> map = new HashMap<>();
                            map.put(FirebaseStorylineController.KEY_OBJECT, partnerNumber);
                            FirebaseStorylineController.getInstance().logStoryline(FirebaseStorylineController.EVENT_DIRECT_LOGIN_NUMBER, map);
                            if (StringUtils.isNullOrEmpty(partnerNumber)) {
                                onPartnerRequestsDone(true);
                            } else {
                                log(6, TAG, "ROBI CUSTOMER SUCCESS :: " + partnerNumber);
                                trackPartnerEvent(partnerNumber);
                                VerifiedPartnerData verifiedPartnerData = new VerifiedPartnerData(eventId, partnerNumber);
                                SettingsManager.getInstance().putString("VERIFIED_PARTNER_DATA_JSON", JsonUtils.toJson(verifiedPartnerData));
                                ServiceInvoker.invokeService(8, 201, null);
                            }
                        } else {
                            log(4, TAG, "Partner API Request Failure: Response code: " + partnerResult.getStatusCode());
                            onPartnerRequestsDone(true);
                        }
                        return 1;
                    case 1:
                        log(4, TAG, "Partner API Request Failure");
                        onPartnerRequestsDone(true);
                        return 1;
                    default:
                        return 3;
                }
            }
            // Partners 2 and 3 follow the same steps as partner 1, but they log only found numbers
            // and pass false to onPartnerRequestsDone.
            case 2: {
                if (!StringUtils.isNullOrEmpty(SettingsManager.getInstance().getString("VERIFIED_PARTNER_DATA_JSON", ""))) {
                    return 3;
                }
                this.partnerApiResponseCount++;
                WebServiceResult partnerResult = (WebServiceResult) data;
                switch (partnerResult.getType()) {
                    case 0:
                        if (partnerResult.getStatusCode() == 200) {
                            String partnerNumber = parseVerifiedPartnerResponse(partnerResult.getBody().toString(), 2);
                            if (StringUtils.isNotBlank(partnerNumber)) {
                                log(6, TAG, "PARTNER_OOREDOO_MMR CUSTOMER SUCCESS :: " + partnerNumber);
                                trackPartnerEvent(partnerNumber);
                                VerifiedPartnerData verifiedPartnerData = new VerifiedPartnerData(eventId, partnerNumber);
                                SettingsManager.getInstance().putString("VERIFIED_PARTNER_DATA_JSON", JsonUtils.toJson(verifiedPartnerData));
                                ServiceInvoker.invokeService(8, 201, null);
                            } else {
                                onPartnerRequestsDone(false);
                            }
                        } else {
                            log(4, TAG, "Ooredoo Partner API Request Failure: Response code: ");
                            onPartnerRequestsDone(false);
                        }
                        return 1;
                    case 1:
                        log(4, TAG, "Ooredoo Partner API Request Failure");
                        onPartnerRequestsDone(false);
                        return 1;
                    default:
                        return 3;
                }
            }
            case 3: {
                if (!StringUtils.isNullOrEmpty(SettingsManager.getInstance().getString("VERIFIED_PARTNER_DATA_JSON", ""))) {
                    return 3;
                }
                this.partnerApiResponseCount++;
                WebServiceResult partnerResult = (WebServiceResult) data;
                switch (partnerResult.getType()) {
                    case 0:
                        if (partnerResult.getStatusCode() == 200) {
                            String partnerNumber = parseVerifiedPartnerResponse(partnerResult.getBody().toString(), 3);
                            if (StringUtils.isNotBlank(partnerNumber)) {
                                log(6, TAG, "PARTNER_OOREDOO_KUWAIT CUSTOMER SUCCESS :: " + partnerNumber);
                                trackPartnerEvent(partnerNumber);
                                VerifiedPartnerData verifiedPartnerData = new VerifiedPartnerData(eventId, partnerNumber);
                                SettingsManager.getInstance().putString("VERIFIED_PARTNER_DATA_JSON", JsonUtils.toJson(verifiedPartnerData));
                                ServiceInvoker.invokeService(8, 201, null);
                            } else {
                                onPartnerRequestsDone(false);
                            }
                        } else {
                            log(4, TAG, "Ooredoo Partner API Request Failure: Response code: ");
                            onPartnerRequestsDone(false);
                        }
                        return 1;
                    case 1:
                        log(4, TAG, "Ooredoo Partner API Request Failure");
                        onPartnerRequestsDone(false);
                        return 1;
                    default:
                        return 3;
                }
            }
            // Verify code: 200 means valid, 400 means a bad code, and any other code or a failed
            // request means a general error.
            case 9146: {
                WebServiceResult verifyCodeResult = (WebServiceResult) data;
                switch (verifyCodeResult.getType()) {
                    case 0:
                        int responseCode = verifyCodeResult.getStatusCode();
                        if (responseCode != 200) {
                            if (responseCode != 400) {
                                ServiceInvoker.invokeService(8, 146, null);
                            } else {
                                ServiceInvoker.invokeService(8, 147, null);
                                log(4, TAG, "Bad Request");
                            }
                        } else {
                            ServiceInvoker.invokeService(8, 145, null);
                            log(4, TAG, "Verify Institution Code success");
                        }
                        return 1;
                    case 1:
                        ServiceInvoker.invokeService(8, 146, null);
                        log(4, TAG, "Request Failure");
                        return 1;
                    default:
                        return 3;
                }
            }
            // Apply code: 403 means already applied, 400 a bad request and 401 an unknown user.
            // Other codes and failed requests mean a general error.
            case 9147: {
                WebServiceResult applyCodeResult = (WebServiceResult) data;
                switch (applyCodeResult.getType()) {
                    case 0:
                        int responseCode = applyCodeResult.getStatusCode();
                        if (responseCode != 200) {
                            if (responseCode != 403) {
                                switch (responseCode) {
                                    case 400:
                                        ServiceInvoker.invokeService(8, 147, null);
                                        log(4, TAG, "Bad Request");
                                        break;
                                    case 401:
                                        ServiceInvoker.invokeService(8, 107, null);
                                        log(4, TAG, "User does not exist");
                                        break;
                                    default:
                                        ServiceInvoker.invokeService(8, 149, null);
                                        break;
                                }
                            } else {
                                ServiceInvoker.invokeService(8, 152, null);
                                log(4, TAG, "Institution Code already applied");
                            }
                        } else {
                            // On success, a non-blank groupId is stored as GROUP_ID and storage
                            // configuration is synced again. Trending topics are then cleared and
                            // the catalogue timestamp zeroed, and catalogues, group config and
                            // payment config are requested afresh.
                            String groupId = JsonUtils.getStringField((String) applyCodeResult.getBody(), "groupId", "");
                            if (StringUtils.isNotBlank(groupId)) {
                                SettingsManager.getInstance().putInt("GROUP_ID", Integer.parseInt(groupId));
                                AppConfigurationController.getInstance().syncStorageConfiguration(true);
                            }
                            SettingsManager.getInstance().putString("TRENDING_TOPICS", "");
                            SettingsManager.getInstance().putBoolean("TRENDS_UPDATED", false);
                            CatalogueController.getInstance().refreshUserCatalogues();
                            UserSettingsController.getInstance().setCatalogueDataTimestamp(0L);
                            CatalogueController.getInstance().requestCatalogueUpdate();
                            CatalogueController.getInstance().requestGroupConfig();
                            String currentUserId = UserSession.getInstance().getUserName();
                            if (StringUtils.isNotBlank(currentUserId)) {
                                PaymentController.getInstance().fetchPaymentConfig(currentUserId);
                            }
                            HashMap<String, Object> map = new HashMap<>();
                            if (StringUtils.isNotBlank(groupId)) {
                                map.put(FirebaseStorylineController.KEY_GROUP_ID, groupId);
                            }
                            FirebaseStorylineController.getInstance().logStoryline(FirebaseStorylineController.EVENT_APPLIED_PROMO_CODE, map);
                            ServiceInvoker.invokeService(8, 148, null);
                            log(4, TAG, "Apply Institution Code success");
                        }
                        return 1;
                    case 1:
                        ServiceInvoker.invokeService(8, 149, null);
                        log(4, TAG, "Request Failure");
                        return 1;
                    default:
                        return 3;
                }
            }
            // OTP request: any failure type or non-200 code reports failure; only a 200 sets
            // otpSent.
            case 9169: {
                WebServiceResult requestOtpResult = (WebServiceResult) data;
                if (requestOtpResult.getType() != 0) {
                    ServiceInvoker.invokeService(8, 195, null);
                } else if (requestOtpResult.getStatusCode() != 200) {
                    ServiceInvoker.invokeService(8, 195, null);
                } else {
                    setOtpSent(true);
                    ServiceInvoker.invokeService(8, 194, null);
                }
                return 2;
            }
            // OTP login: 401 passes the body's userName on, and 422 passes the parsed conflict.
            // 200 or 201 with a valid code stores the login and sets loginType 0. An invalid code
            // or any other status reports failure with a message resource.
            case 9170: {
                WebServiceResult loginOtpResult = (WebServiceResult) data;
                Object response = loginOtpResult.getBody();
                switch (loginOtpResult.getType()) {
                    case 0:
                        int responseCode = loginOtpResult.getStatusCode();
                        if (responseCode != 401) {
                            if (responseCode != 422) {
                                switch (responseCode) {
                                    case 200:
                                    case 201:
                                        LoginOTPResponse loginOTPResponse = JsonUtils.fromJson((String) response, LoginOTPResponse.class);
                                        if (loginOTPResponse != null && loginOTPResponse.isValidOTP()) {
                                            handleLoginResponse(loginOTPResponse);
                                            setLoginType(0);
                                            ServiceInvoker.invokeService(8, 196, null);
                                        } else {
                                            ServiceInvoker.invokeService(8, 197, R.string.error_verification_code_not_matching);
                                        }
                                        break;
                                    default:
                                        ServiceInvoker.invokeService(8, 197, R.string.error_verifying_verification_code_failed);
                                        break;
                                }
                            } else {
                                ServiceInvoker.invokeService(8, 198, (AppLoginConflict) JsonUtils.fromJson(response.toString(), AppLoginConflict.class));
                            }
                        } else {
                            ServiceInvoker.invokeService(8, 234, JsonUtils.getStringField((String) response, "userName", null));
                        }
                        return 2;
                    case 1:
                        ServiceInvoker.invokeService(8, 197, null);
                        return 2;
                    default:
                        return 2;
                }
            }
            // Direct login mirrors the OTP case, except that 200 or 201 needs only a body that
            // parses. On success it passes the response on and sets loginType 1.
            case 9171: {
                WebServiceResult loginDirectResult = (WebServiceResult) data;
                Object response = loginDirectResult.getBody();
                switch (loginDirectResult.getType()) {
                    case 0:
                        int responseCode = loginDirectResult.getStatusCode();
                        if (responseCode != 401) {
                            if (responseCode != 422) {
                                switch (responseCode) {
                                    case 200:
                                    case 201:
                                        LoginDirectResponse loginDirectResponse = JsonUtils.fromJson((String) response, LoginDirectResponse.class);
                                        if (loginDirectResponse == null) {
                                            ServiceInvoker.invokeService(8, 200, null);
                                        } else {
                                            handleLoginResponse(loginDirectResponse);
                                            setLoginType(1);
                                            ServiceInvoker.invokeService(8, 199, loginDirectResponse);
                                        }
                                        break;
                                    default:
                                        ServiceInvoker.invokeService(8, 200, null);
                                        break;
                                }
                            } else {
                                ServiceInvoker.invokeService(8, 198, (AppLoginConflict) JsonUtils.fromJson(response.toString(), AppLoginConflict.class));
                            }
                        } else {
                            ServiceInvoker.invokeService(8, 234, JsonUtils.getStringField((String) response, "userName", null));
                        }
                        return 2;
                    case 1:
                        ServiceInvoker.invokeService(8, 200, null);
                        return 2;
                    default:
                        return 2;
                }
            }
            // Partner list: a non-empty mapping list starts requestPartnerApis, an empty or
            // unparsable list reports that there are no partners, and any error reports failure.
            case 9172: {
                WebServiceResult partnerApisResult = (WebServiceResult) data;
                switch (partnerApisResult.getType()) {
                    case 0:
                        int responseCode = partnerApisResult.getStatusCode();
                        if (responseCode != 200) {
                            if (responseCode != 400) {
                                log(4, TAG, "POST_GET_PARTNER_APIS: Failure");
                                ServiceInvoker.invokeService(8, 204, null);
                            } else {
                                log(4, TAG, "POST_GET_PARTNER_APIS: Bad Request");
                                ServiceInvoker.invokeService(8, 204, null);
                            }
                        } else {
                            log(4, TAG, "POST_GET_PARTNER_APIS: Success");
                            GetPartnerAPIsResponse getPartnerAPIsResponse = (GetPartnerAPIsResponse) WebServiceRequest.fromJson(GetPartnerAPIsResponse.class, partnerApisResult.getBody().toString());
                            ArrayList<CountryAPI> countryAPIMappingList = getPartnerAPIsResponse != null ? getPartnerAPIsResponse.getCountryAPIMappingList() : null;
                            if (countryAPIMappingList == null || countryAPIMappingList.isEmpty()) {
                                ServiceInvoker.invokeService(8, 203, null);
                            } else {
                                requestPartnerApis(countryAPIMappingList);
                            }
                        }
                        return 1;
                    case 1:
                        log(4, TAG, "POST_GET_PARTNER_APIS: Failure");
                        ServiceInvoker.invokeService(8, 204, null);
                        return 1;
                    default:
                        return 3;
                }
            }
            default:
                return 3;
        }
    }

    /**
     * A direct login with a facebookId is recorded as facebook_login; otherwise one with a
     * googleId is recorded as google_login, and that id is stored as LOGIN_ID. All other
     * responses, OTP ones included, become otp_phone_number, and completeLogin stores their
     * LOGIN_ID.
     */
    private void saveLoginMethod(LoginResponse loginResponse) {
        if (loginResponse instanceof LoginDirectResponse) {
            LoginDirectResponse loginDirectResponse = (LoginDirectResponse) loginResponse;
            String facebookId = loginDirectResponse.getFacebookId();
            String googleId = loginDirectResponse.getGoogleId();
            if (StringUtils.isNotBlank(facebookId)) {
                setLoginMethod("facebook_login");
                saveLoginId(facebookId);
                return;
            } else if (StringUtils.isNotBlank(googleId)) {
                setLoginMethod("google_login");
                saveLoginId(googleId);
                return;
            }
        }
        setLoginMethod("otp_phone_number");
    }

    public void setLoginMethod(String loginMethod) {
        SettingsManager.getInstance().putString("LOGIN_METHOD", loginMethod);
    }

    public String getLoginMethod() {
        return SettingsManager.getInstance().getString("LOGIN_METHOD", "");
    }

    public String getListenerName() {
        return null;
    }

    /**
     * Upload callbacks for the profile-picture retry. Completion cancels any queued retry and sets
     * PROFILE_PICTURE_UPLOADED, so later runs of the task do nothing. Cancellation or failure
     * queues another try one minute later.
     */
    class ProfilePictureUploadListener implements TransferListener {

        @Override
        public void onStateChanged(int id, TransferState newState) {
            switch (newState) {
                case COMPLETED:
                    log(4, "S3ProfilePictureUploadListener: Profile Picture Uploaded.");
                    LoginController.this.handler.removeCallbacks(LoginController.this.profilePicRetryTask);
                    SettingsManager.getInstance().putBoolean("PROFILE_PICTURE_UPLOADED", true);
                    return;
                case CANCELED:
                    log(4, "S3ProfilePictureUploadListener: Profile Picture Uploade Cancelled.");
                    LoginController.this.scheduleProfilePicRetry();
                    return;
                case FAILED:
                    log(4, "S3ProfilePictureUploadListener: Profile Picture Uploade Failed.");
                    LoginController.this.scheduleProfilePicRetry();
                    return;
                default:
                    return;
            }
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        }

        @Override
        public void onError(int id, Exception ex) {
            log(3, "S3ProfilePictureUploadListener:onError");
        }
    }
}
