/*
 * Loads chat-bot scripts and handles translation requests for their bubbles, all held in one
 * eagerly created singleton. loadScript either reuses a validated local file or has a background
 * handler download the script from S3. The transfer callbacks encrypt the fresh file in place,
 * read it back decrypted, parse it with Gson and pass its bubbles on through ServiceInvoker.
 * scriptName marks the one load in flight, and the success, failure and parse-error paths all
 * clear it. startBotScript and completeBotScript record progress locally, on the server and in
 * analytics, and eventNotify matches translation replies to pending requests by bubble id. Static
 * helpers parse YouTube links, and showTopicNotification schedules the notifications that follow a
 * completed topic.
 */
package com.dordavia.sling.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.communication.CommunicationController;
import com.dordavia.sling.communication.S3FileTransferHelper;
import com.dordavia.sling.communication.ServerEndpoints;
import com.dordavia.sling.communication.ServiceRequests;
import com.dordavia.sling.communication.WebServiceResult;
import com.dordavia.sling.database.BotChatManager;
import com.dordavia.sling.database.BotCompletionStore;
import com.dordavia.sling.database.BotScriptManager;
import com.dordavia.sling.database.TrendManager;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.exceptions.EncryptionException;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.BotChatConversation;
import com.dordavia.sling.model.BotNotification;
import com.dordavia.sling.model.BotScript;
import com.dordavia.sling.model.BotScriptScores;
import com.dordavia.sling.model.BubbleTranslation;
import com.dordavia.sling.model.ProductNotification;
import com.dordavia.sling.model.ServerConfiguration;
import com.dordavia.sling.model.SlingCountryConfiguration;
import com.dordavia.sling.model.TranslationPayload;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.UserBotScript;
import com.dordavia.sling.model.UserReports;
import com.dordavia.sling.model.UtterNotificationData;
import com.dordavia.sling.model.catalogue.TopicStatusRequest;
import com.dordavia.sling.status.TaskStatus;
import com.dordavia.sling.ui.ScrBotChatConversation;
import com.dordavia.sling.ui.ServiceInvoker;
import com.dordavia.sling.ui.utils.FontLoader;
import com.dordavia.sling.util.AesHelper;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.HelpShiftHelper;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.SlingTaskHelper;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeUtils;
import com.google.gson.Gson;
import com.framework.core.events.EventManager;
import com.framework.core.events.EventListener;
import com.framework.core.logging.AppLogger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the S3 transfer listener for script downloads and as an event listener on channel 3 for
 * translation responses. All of its state lives in the single instance, so every caller shares the
 * same load, conversation and translation state.
 */
public class BotController implements TransferListener, EventListener {

    public static class StatusCodes {
        public static int CODE_MINUS_1 = -1;
        public static int CODE_MINUS_2 = -2;
        public static int CODE_MINUS_3 = -3;
        public static int CODE_MINUS_4 = -4;
        public static int CODE_MINUS_5 = -5;
        public static int CODE_MINUS_6 = -6;
    }

    /**
     * Built in the static block. Any static call such as readDecryptedScript therefore first
     * triggers class initialization, which runs the constructor that fills cipherKey and registers
     * for events.
     */
    private static final BotController INSTANCE;
    private int botIndex = 0;
    private String botName;
    private String scriptName;
    /**
     * Runs downloadRunnable. retryDownload reposts it with a 5-second delay, and the success path,
     * the retry path and reset remove any post still queued.
     */
    private BackgroundHandler handler = new BackgroundHandler();
    /**
     * Counts runs of downloadRunnable for the current script. retryDownload stops retrying once
     * the count exceeds 1, so one script gets at most two download attempts. It is set back to 0
     * whenever scriptName is cleared.
     */
    private int downloadAttempts = 0;
    /**
     * Static so that readDecryptedScript can decrypt without an instance. Only the constructor
     * writes it. If key derivation throws, the error is logged and the field keeps its default
     * null.
     */
    private static byte[] cipherKey;
    private final int version = 1;
    private boolean finished = false;
    /**
     * Every file name that gets past loadScript's in-flight guard, added before the state lookup.
     * reset empties it, and setVisitedScripts replaces the whole set.
     */
    private HashSet<String> visitedScripts = new HashSet<>();
    private ArrayList<String> pendingTexts = new ArrayList<>();
    private ArrayList<BotChatConversation> conversations = new ArrayList<>();
    /**
     * Translation requests that are waiting for a server reply. requestTranslation adds one, and
     * eventNotify takes it out again by bubble id.
     */
    private HashSet<BubbleTranslation> bubbleTranslations = new HashSet<>();
    private boolean busy;
    private String baseDirectory = StoragePaths.getAppDir();
    /**
     * The local copy of a script is stored here as the bare script name, while the S3 key adds a
     * .json extension (see downloadRunnable).
     */
    private String scriptsDirectory = this.baseDirectory + File.separator + "bots" + File.separator + "scripts";
    final File scriptsFolder = new File(this.scriptsDirectory);


    static {
        INSTANCE = new BotController();
    }

    public static BotController getInstance() {
        return INSTANCE;
    }

    private BotController() {
        try {
            cipherKey = AesHelper.toKeyBytes("");
        } catch (EncryptionException e) {
            AppLogger.log(Log.ERROR, "BotController", "FATAL ERROR : scriptEnabler failed with " + e.getMessage());
        }
        registerForEvents();
    }

    /**
     * Starts loading one script by name and ignores the call while another load is in flight. A
     * non-empty scriptName means the earlier load has not yet reached success, failure or a parse
     * error. The result comes back through ServiceInvoker (137 on success, 138 on failure) rather
     * than as a return value.
     */
    public void loadScript(String fileName) {

        if (!StringUtils.isNullOrEmpty(this.scriptName)) {
            //download already in progress
            return;
        }

        visitedScripts.add(fileName);
        this.scriptName = fileName;
        // States 0 and 3 always fetch from S3. States 1 and 2 first check the local file with
        // validateScript and download only when that check fails. The local path passes false so
        // that an already-encrypted file is not encrypted a second time.
        switch (BotScriptManager.getInstance().getScriptState(this.scriptName)) {
            case 0:
                startDownload();
                break;

            case 1:
            case 2:
                if (BotScriptManager.getInstance().validateScript(fileName, true)) {
                    AppLogger.log(Log.INFO, "BotController", fileName + " - Loading from Existing file");
                    onDownloadComplete(false);
                } else {
                    startDownload();
                }
                break;

            case 3:
                startDownload();
                break;
        }
    }

    /**
     * Creates the scripts folder on first use so that the transfer has a place to write, then
     * queues downloadRunnable on the handler.
     */
    private void startDownload() {

        if (!this.scriptsFolder.exists()) {
            this.scriptsFolder.mkdirs();
        }

        AppLogger.log(Log.INFO, "BotController", scriptName + " - Downloading");
        this.handler.post(this.downloadRunnable);
    }

    /**
     * S3 file download callback
     */
    @Override
    public void onStateChanged(int id, TransferState state) {
        // Only COMPLETED and FAILED are acted on. Other transfer states fall through and change
        // nothing.
        switch (state) {
            case COMPLETED:
                onDownloadComplete(true);
                break;

            case FAILED:
                retryDownload();
                break;
        }
    }

    @Override
    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

    }

    /**
     * A transfer error takes the same retry path as a FAILED state.
     */
    @Override
    public void onError(int id, Exception ex) {
        AppLogger.log(Log.ERROR, "BotController", "S3 download error: " + ex.getMessage());
        retryDownload();
    }


    /**
     * Both the fresh-download path and the existing-file path run through here. encryptRequired is
     * true only from the S3 COMPLETED callback, whose file is still plain JSON; that file is
     * encrypted in place and then read back through readDecryptedScript. A parse exception deletes
     * the file and ends the load. A null parse result goes to retryDownload instead, and the
     * attempt count carries over.
     */
    private void onDownloadComplete(boolean encryptRequired) {
        BotScript botScript;
        if (encryptRequired) {
            AppLogger.log(Log.INFO, "BotController", "File downloaded.");
            encryptScriptFile(this.scriptName);
        } else {
            AppLogger.log(Log.INFO, "BotController", "File present");
        }

        try {
            Gson gson = new Gson();
            botScript = gson.fromJson(readDecryptedScript(this.scriptsFolder + File.separator + this.scriptName), BotScript.class);
        } catch (Exception e) {
            String msg = "handleScriptDownloadComplete: " + e.getMessage();
            AppLogger.log(Log.ERROR, "BotController", msg);
            // The failure is also reported as a critical bot error, with the bot name attached
            // when one is set.
            handleParseError(this.scriptsFolder + File.separator + this.scriptName);

            HashMap<String, Object> customParams = new HashMap<>();
            customParams.put(FirebaseStorylineController.KEY_REASON, "Parsing Error");
            if (StringUtils.isNotBlank(getBotName())) {
                customParams.put(FirebaseStorylineController.KEY_ROOT_FILE, getBotName());
            }
            FirebaseStorylineController.getInstance().logBotCriticalError(FirebaseStorylineController.KEY_BOT_FAILED, customParams);
            return;
        }

        if (botScript == null) {
            this.retryDownload();
            return;
        }

        // Cancels any retry still queued, so a late run cannot start a second download of a script
        // that has already loaded.
        this.handler.removeCallbacks(this.downloadRunnable);
        try {
            BotScriptManager.getInstance().setScriptState(this.scriptName, TaskStatus.COMPLETED);

            // The argument order is fixed for the receiver of service 137: the bubble list, then
            // the bot index set by setBotIndex, then the script name. The redownload flag is
            // cleared before the dispatch.
            ArrayList<Object> args = new ArrayList<Object>();
            ArrayList<Object> bubbles = new ArrayList<Object>(Arrays.asList(botScript.getBubbles(this.scriptName)));
            args.add(bubbles);
            args.add(this.botIndex);
            args.add(this.scriptName);
            BotScriptManager.getInstance().setScriptReDownloadRequired(this.scriptName, false);
            ServiceInvoker.invokeService(16, 137, args);
            // Stopping Retry attempts with positive result
            this.downloadAttempts = 0;
            this.scriptName = null;
        } catch (Exception e) {

            // Any exception while dispatching marks the script ERROR and sends 138. The caller
            // then sees a failure rather than a half-loaded script.
            markDownloadError();
            AppLogger.log(Log.ASSERT, "BotController", "File Parsing Error in handleScriptDownloadComplete :" + e.getMessage());
        }

    }

    /**
     * Write, encrypted Bot file
     *
     * @param inputFilePath script file name inside the scripts directory
     */
    public void encryptScriptFile(String inputFilePath) {

        String decodedFilePath = this.scriptsDirectory + File.separator + inputFilePath;
        String readLine;
        String inputScriptFilePath = decodedFilePath;

        File file = new File(inputScriptFilePath);
        try {

            BufferedReader bufferedScriptFileReader;
            if (inputFilePath.contains("_ENCODING_UNICODE")) {
                bufferedScriptFileReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ENCODING_UNICODE"));
            } else {
                bufferedScriptFileReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            }
            String readLine2 = "";
            while (true) {
                readLine = bufferedScriptFileReader.readLine();
                if (readLine == null) {
                    break;
                }
                readLine2 = readLine2.concat(readLine);
            }
            bufferedScriptFileReader.close();
            file.delete();
            File scriptFile = new File(inputScriptFilePath);
            final BufferedOutputStream gsFileWriter = new BufferedOutputStream(new FileOutputStream(scriptFile, false));


            // getBytes uses the platform default charset. That matches the new String call in
            // readDecryptedScript, so the text round-trips on the same device.
            gsFileWriter.write(AesHelper.encrypt(cipherKey, readLine2.getBytes()));
            gsFileWriter.flush();
            gsFileWriter.close();
        } catch (EncryptionException e) {
            AppLogger.log(Log.ERROR, "BotController", "" + e.getMessage());
            HashMap<String, Object> customParams = new HashMap<>();
            customParams.put(FirebaseStorylineController.KEY_REASON, "Decryption Error");
            if (StringUtils.isNotBlank(getBotName())) {
                customParams.put(FirebaseStorylineController.KEY_ROOT_FILE, getBotName());
            }
            FirebaseStorylineController.getInstance().logBotCriticalError(FirebaseStorylineController.KEY_BOT_FAILED, customParams);
        } catch (Exception e) {
            AppLogger.log(Log.ERROR, "BotController", "" + e.getMessage());
        }
    }

    /**
     * Gives up or reschedules depending on how many runs have happened. On a first failure the
     * count is 1, which is not above 1, so the run is reposted after 5000 ms. After the second run
     * the count is 2 and the load is marked as an error.
     */
    private void retryDownload() {

        this.handler.removeCallbacks(this.downloadRunnable);
        if (this.downloadAttempts > 1) {
            markDownloadError();
        } else {
            this.handler.postDelayed(this.downloadRunnable, 5000);
            AppLogger.log(Log.INFO, "BotController", "Trying again");
        }
    }

    /**
     * Ends the current load with a failure: the script state becomes ERROR, service 138 is sent,
     * and the attempt count and scriptName are cleared so that loadScript accepts the next
     * request.
     */
    private void markDownloadError() {

        BotScriptManager.getInstance().setScriptState(this.scriptName, TaskStatus.ERROR);
        ServiceInvoker.invokeService(16, 138, null);
        // Stopping Retry attempts with negative result
        this.downloadAttempts = 0;
        this.scriptName = null;
    }


    /**
     * Each run is one download attempt for the current scriptName. The attempt count is raised
     * here rather than in retryDownload, so the first try counts as well.
     */
    private Runnable downloadRunnable = new Runnable() {
        @Override
        public void run() {
            // Service 136 is sent on every run, retries included, before the guard that drops a
            // run when no script is pending, for example after reset.
            ServiceInvoker.invokeService(16, 136, null);

            if (StringUtils.isNullOrEmpty(scriptName)) {
                return;
            }
            ++downloadAttempts;

            // download
            String keyName = "bots" + File.separator + "scripts";
            // The remote key is bots/scripts/<name>.json, and the file is written to the scripts
            // folder as <name>. The listener is this singleton, so onStateChanged and onError
            // receive the outcome.
            int transferId = S3FileTransferHelper.getInstance().downloadFile(keyName + File.separator + scriptName + ".json", scriptsFolder + File.separator + scriptName, BotController.getInstance());
            // A transfer id of -1 means the transfer could not be started. That fails the script
            // at once, without going through the retry path.
            if (transferId == -1) {
                markDownloadError();
            } else {
                // Records the transfer id against the script name in BotScriptManager once the
                // transfer has started.
                BotScriptManager.getInstance().startScriptDownload(transferId, scriptName);
            }

        }
    };

    /**
     * Returns the text of a stored script. It is static and uses the shared cipherKey, so it works
     * for any path, not only the current scriptName. Any exception from reading or decrypting is
     * logged and turns into an empty string instead of propagating.
     */
    public static String readDecryptedScript(String filePath) {
        try {
            byte[] bytes = FileUtils.readFileBytes(filePath);
            byte[] decryptedBytes = AesHelper.decrypt(cipherKey, bytes);
            if (decryptedBytes.length > 0) {
                return new String(decryptedBytes);
            }
            // Fall back to the raw content when decryption yields nothing
            return new String(bytes);
        } catch (Exception e) {
            AppLogger.log(Log.ERROR, "BotController", "" + e.getMessage());
        }

        return "";
    }

    /**
     * Deletes the unreadable file so that the next loadScript cannot reuse it. It then ends the
     * load with service 138 and tracks an analytics event that carries the file path. Unlike
     * markDownloadError, it leaves the script state in BotScriptManager unchanged.
     */
    private void handleParseError(String filePathString) {
        File file = new File(filePathString);
        // Deleting the script file
        if (file.exists()) {
            file.delete();
        }

        // Stopping Retry attempts with negative result
        this.downloadAttempts = 0;
        this.scriptName = null;
        ServiceInvoker.invokeService(16, 138, null);

        AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder("BotChatConversation", "ACTION_BOT_DOWNLOAD", "Bot Parse Error :: " + filePathString).build());
    }

    public void setBotIndex(int botIndex) {
        this.botIndex = botIndex;
    }

    /**
     * Returns the controller to idle between bots. It cancels queued downloads, clears pending
     * translations, conversations and visited scripts, drops botName and scriptName so that
     * loadScript and isBotCompleted start fresh, and resets the media manager. It then renews the
     * event subscription.
     */
    public void reset() {
        this.handler.removeCallbacks(this.downloadRunnable);
        this.downloadAttempts = 0;
        this.bubbleTranslations.clear();
        this.resetCounter();
        this.setBotName((String) null);
        this.scriptName = null;
        this.finished = false;
        this.pendingTexts.clear();
        this.visitedScripts.clear();
        this.conversations.clear();
        BotMediaManager.getInstance().reset();
        reregisterForEvents();
    }

    public String getBotName() {
        return this.botName;
    }

    public void setBotName(String botName) {
        this.botName = botName;
    }


    private int counter = 0;

    public void saveChatConversations(UserBotScript userBotScript, ArrayList<BotChatConversation> conversations) {

        BotChatManager.getInstance().saveConversations(conversations, userBotScript);
    }

    /**
     * Sets progress status 1 and a start timestamp on the object before sendTopicStatus runs,
     * because that method reads the status from the object. Stats are logged after the local store
     * and the server are updated, followed by a start event for the topic's trend.
     */
    public void startBotScript(UserBotScript userBotScript) {
        userBotScript.setProgressStatus(1);
        userBotScript.setBotStartedTimeStamp(System.currentTimeMillis());

        // Update the status in local DB
        BotCompletionStore.getInstance().markBotStarted(userBotScript);
        // Send status to Sling server
        this.sendTopicStatus(userBotScript);
        HelpShiftHelper.getInstance().logBotStats();
        AnalyticsHelper.logBotStats(UtterApp.appContext);

        Trend trend = CatalogueController.getInstance().getTrend(userBotScript.getTopicId());
        BotEventsController.getInstance().sendBotStartEvent(trend);
    }

    /**
     * Progress status 3 is the value isBotCompleted tests for. When a rating prompt is due, the
     * PAYMENT_DIALOG_DISMISSED flag is reset to false before checkPaymentPrompt decides whether to
     * arm the share dialog.
     */
    public void completeBotScript(UserBotScript userBotScript) {
        userBotScript.setProgressStatus(3);
        userBotScript.setBotCompletionTimeStamp(System.currentTimeMillis());
        BotCompletionStore.getInstance().markBotCompleted(userBotScript);
        // Send status to Sling server
        this.sendTopicStatus(userBotScript);
        HelpShiftHelper.getInstance().logBotStats();
        AnalyticsHelper.logBotStats(UtterApp.appContext);
        if (CatalogueController.getInstance().isRatingPromptDue()) {
            SettingsManager.getInstance().putBoolean("PAYMENT_DIALOG_DISMISSED", false);
        }
        checkPaymentPrompt();
    }

    /**
     * Does nothing unless the share dialog feature is enabled and the dialog is not already
     * flagged. A user whose trial is not yet used has the dialog armed when the completed count is
     * exactly 2. Otherwise the first call while the stored post-payment count is 0 saves the
     * current completed count as a baseline. A later call arms the dialog only when exactly one
     * more bot has been completed since then, for example baseline 5 and count 6.
     */
    public void checkPaymentPrompt() {

        if (!UserSettingsController.getInstance().isShareDialogEnabled2())
            return;

        if (UserSettingsController.getInstance().isShowShareDialog())
            return;

        boolean isTrialUser = !SubscriptionController.getInstance().isTrialUsed();
        int completedBotsCount = BotCompletionStore.getInstance().getCompletedBotCount(UserSession.getInstance().getUserName(), -1);
        if (isTrialUser) {
            if (completedBotsCount == 2) {
                UserSettingsController.getInstance().setShowShareDialog(true);
            }
        } else {
            int postPaymentBotsCount = UserSettingsController.getInstance().getPostPaymentBotCount2();
            if (postPaymentBotsCount == 0){
                UserSettingsController.getInstance().setPostPaymentBotCount(completedBotsCount);
            }else{
                int botCount = completedBotsCount - postPaymentBotsCount;
                if (botCount == 1) {
                    UserSettingsController.getInstance().setShowShareDialog(true);
                }
            }
        }
    }

    /**
     * The catalogue, category and product ids are read from CatalogueController at send time; they
     * are not stored on the UserBotScript.
     */
    private void sendTopicStatus(UserBotScript userBotScript) {
        TopicStatusRequest statusRequest = new TopicStatusRequest(UserSession.getInstance().getUserName(), userBotScript.getTopicId(), userBotScript.getProgressStatus(), userBotScript.getSessionId(), CatalogueController.getInstance().getCurrentCatalogueId(),
                CatalogueController.getInstance().getCurrentCategoryId(), CatalogueController.getInstance().getCurrentProductId());
        ProductTopicReportController.getInstance().sendTopicStatus(statusRequest);
    }

    /**
     * Looks up progress using the last logged-in user name from settings, or an empty name if none
     * is stored, together with the current botName. It returns true only when a stored record has
     * progress status 3. It returns false when no bot name is set or no record exists.
     */
    public boolean isBotCompleted() {

        String botName = getBotName();
        if (StringUtils.isNullOrEmpty(botName)) {
            return false;
        }

        // Fetching this user's bot script progress
        String userName = SettingsManager.getInstance().getString("LAST_LOGGED_USER_NAME", "");
        UserBotScript userBotScript = BotCompletionStore.getInstance().getUserBotScript(userName, botName);

        return (userBotScript != null && userBotScript.getProgressStatus() == 3);
    }


    /**
     * Sending scores for recently completed bot
     *
     * @param userBotScript
     */
    public void sendScores(UserBotScript userBotScript) {
        BotScriptScores scores = userBotScript.getBotScriptScores();
        int correct = scores.getCorrectAnswersCount();
        int wrong = scores.getWrongAnswersCount();
        float scorePercentage = -1;

        // If only few questions / information pages shown, then scores is ZERO for both correct and wrong answers, hence no percentage is calculated for them.
        boolean notInteracted = (correct == 0) && (wrong == 0);

        if (!notInteracted) {
            scorePercentage = ProductTopicReportController.getInstance().calculatePercentage(correct, correct + wrong);
        }
        Trend trend = CatalogueController.getInstance().getTrend(userBotScript.getTopicId());
        int botType = getBotType(trend);
        UserReports reports = new UserReports(UserSession.getInstance().getUserName(), userBotScript.getTopicId(), userBotScript.getSessionId(), botType, correct, wrong, scorePercentage, System.currentTimeMillis());
        ProductTopicReportController.getInstance().saveUserReports(reports);
    }

    /**
     * Maps a trend to a report type. Null gives -1 and a non-bot trend gives 2. Otherwise the
     * test, learn and separator flags are checked in that order, giving 0, 1 or 3; a trend with
     * both the test and learn flags counts as 0. A bot trend with none of these flags gives -1.
     */
    int getBotType(Trend trend) {
        if (null == trend) {
            return -1;
        }
        if (!trend.isBotTrend()) {
            return 2;
        }
        if (trend.getIsTestBot() == 1) {
            return 0;
        }
        if (trend.getIsLearnBot() == 1) {
            return 1;
        }
        if (trend.getIsSeparator() == 1) {
            return 3;
        }
        return -1;
    }

    public ArrayList<BotChatConversation> getConversations() {
        return conversations;
    }

    public void setConversations(ArrayList<BotChatConversation> chatConversations) {
        this.conversations = chatConversations;
    }

    /**
     * Removes and returns the most recent conversation. The list must not be empty, or ArrayList
     * throws IndexOutOfBoundsException.
     */
    public BotChatConversation popLastConversation() {

        BotChatConversation chatConversation = this.conversations.get(this.conversations.size() - 1);
        this.conversations.remove(this.conversations.size() - 1);
        return chatConversation;
    }

    public HashSet<String> getVisitedScripts() {
        return this.visitedScripts;
    }

    public void setVisitedScripts(HashSet<String> visitedScripts) {
        this.visitedScripts = visitedScripts;
    }

    /**
     * Opens the chat screen with a locally built onboarding trend instead of a catalogue trend.
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as the application context, start
     * the screen.
     */
    public static void openSlingIntro(Context context) {

        // Creating a dummy trend object
        Trend dummyTrend = new Trend(-1, "How Sling works", 0, 1, "bot_learner_onboarding", 0, 0);
        Intent intent = new Intent(context, ScrBotChatConversation.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXTRA_TREND", dummyTrend);
        context.startActivity(intent);
    }

    public void addBubbleTranslation(BubbleTranslation bubbleTranslation) {
        this.bubbleTranslations.add(bubbleTranslation);
    }

    /**
     * Scans the pending set linearly for the first entry with this bubble id, then removes and
     * returns it. It returns null when no request is waiting for that bubble.
     */
    public BubbleTranslation removeBubbleTranslation(long id) {
        BubbleTranslation translation = null;
        for (BubbleTranslation bubbleTranslation : bubbleTranslations) {
            if (bubbleTranslation.getBubbleId() == id) {
                translation = bubbleTranslation;
                break;
            }
        }
        if (translation != null) {
            this.bubbleTranslations.remove(translation);
        }
        return translation;
    }

    /**
     * HashSet has no defined order, so this returns some pending request, not necessarily the
     * oldest one.
     */
    public BubbleTranslation peekBubbleTranslation() {
        if (this.bubbleTranslations == null || this.bubbleTranslations.isEmpty()) {
            return null;
        } else {
            return this.bubbleTranslations.iterator().next();
        }
    }

    public void resetCounter() {
        this.counter = 0;
    }

    /**
     * Records the pending request before sending it, so that eventNotify can match the reply by
     * bubble id. The script file is named by the part of the conversation's file id before
     * BotScript.SEPERATOR, plus .json. Request id 9163 routes the response back to eventNotify.
     */
    public void requestTranslation(BotChatConversation conversation, int position) {
        String languageCode = UserSettingsController.getInstance().getTranslationLanguageCode2();
        BubbleTranslation bubbleTranslation = new BubbleTranslation(conversation.getId(), languageCode, position);
        BotController.getInstance().addBubbleTranslation(bubbleTranslation);
        TranslationPayload payload = new TranslationPayload(StringUtils.substringBefore(conversation.getFileId(), BotScript.SEPERATOR) + ".json", conversation.getId(), languageCode, conversation.getText(),
                S3FileTransferHelper.getInstance().getBucket(), SettingsManager.getInstance().getInt("GROUP_ID", -1));
        String body = JsonUtils.toJson(payload);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        ServiceRequests.executeRequest(ServerEndpoints.DeviceApiUrls.POST_GET_BOT_TRANSLATION.getUrl(), body, headers, 9163, false);
    }

    /**
     * True when any pending request targets this list position, which lets callers avoid asking
     * for the same bubble twice.
     */
    public boolean hasBubbleAtPosition(int position) {
        boolean hasBubble = false;
        for (BubbleTranslation bubbleTranslation : bubbleTranslations) {
            if (bubbleTranslation.getBubblePosition() == position) {
                hasBubble = true;
                break;
            }
        }
        return hasBubble;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void registerForEvents() {
        EventManager.getInstance().getChannel(3).register(this, 1000);
    }

    /**
     * Makes the same registration call as registerForEvents; reset uses it to renew the
     * subscription.
     */
    public void reregisterForEvents() {
        EventManager.getInstance().getChannel(3).register(this, 1000);
    }

    @Override
    public int eventNotify(int requestId, Object request) {

        switch (requestId) {
            case 9163:
                WebServiceResult result = (WebServiceResult) request;
                // Only results of type 0 are examined. Any other type is still answered with 1,
                // but nothing is sent and the pending entry stays in the set.
                if (result.getType() == 0) {
                    int apiResponseCode = result.getStatusCode();
                    switch (apiResponseCode) {
                        // For 422, the body is parsed only to find the bubble id. The matching
                        // pending request, or null when there is none, is sent as a failure
                        // through service 189.
                        case 422:
                            BubbleTranslation received = JsonUtils.fromJson((String) result.getBody(), BubbleTranslation.class);
                            if (received != null) {
                                received = BotController.getInstance().removeBubbleTranslation(received.getBubbleId());
                            }
                            ServiceInvoker.invokeService(16, 189, received);
                            break;

                        // For 200, the reply is used only when it contains translated text. The
                        // text, description and font type are copied onto the stored request
                        // object, which is then sent through service 188. A reply with no match
                        // sends nothing.
                        case 200:
                            received = JsonUtils.fromJson((String) result.getBody(), BubbleTranslation.class);
                            if (received != null && received.getTranslatedText() != null) {
                                BubbleTranslation requestObject = BotController.getInstance().removeBubbleTranslation(received.getBubbleId());
                                if (requestObject != null) {
                                    requestObject.setTranslatedText(received.getTranslatedText());
                                    requestObject.setTranslationDescription(received.getTranslationDescription());
                                    requestObject.setFontType(received.getFontType());
                                    if (StringUtils.isNotBlank(requestObject.getFontType())) {
                                        AppLogger.log(Log.DEBUG, "BotController", "Font type from servers : " + requestObject.getFontType());
                                    } else {
                                        AppLogger.log(Log.DEBUG, "BotController", "Font type from servers : null or empty");
                                    }

                                    ServiceInvoker.invokeService(16, 188, requestObject);
                                }
                            }
                            break;

                        // Any other status reports a failure through 189 with no request attached,
                        // so the pending entry stays in the set.
                        default:
                            ServiceInvoker.invokeService(16, 189, null);
                            break;
                    }
                }
                return 1;
            default:
                return 3;
        }
    }

    /**
     * Loads the font named in the server's country configuration from the fonts/ assets folder. It
     * returns null when there is no configuration or the font name is blank.
     */
    public Typeface getBotTypeface(Context context) {

        final ServerConfiguration serverConfiguration = CommunicationController.getInstance().getServerConfiguration();

        if (serverConfiguration != null) {
            final SlingCountryConfiguration countryConfiguration = serverConfiguration.getSlingCountryConfiguration();
            if (countryConfiguration != null && StringUtils.isNotBlank(countryConfiguration.getFontType())) {
                final Typeface typeface = FontLoader.getTypeface(context.getAssets(), "fonts/" + countryConfiguration.getFontType() + "");
                return typeface;
            }
        }
        return null;
    }

    /**
     * Defaults to true when the setting has never been stored; isMeaningTranslationEnabled below
     * does the same.
     */
    public boolean isTranslationEnabled()  {
        return SettingsManager.getInstance().getBoolean("IS_TRANSLATION_ENABLED", true);
    }

    public boolean isMeaningTranslationEnabled()  {
        return SettingsManager.getInstance().getBoolean("IS_MEANING_TRANSLATION_ENABLED", true);
    }

    public static String getBotFileId(String fileId) {
        String filename = "";
        if (StringUtils.isNotBlank(fileId)) {
            filename = fileId.substring(0, fileId.indexOf(""));
        }
        return filename;
    }

    public static String getBotFileIdOrNull(String fileId) {
        String filename = null;
        if (StringUtils.isNotBlank(fileId)) {
            filename = fileId.substring(0, fileId.indexOf(""));
        }
        return filename;
    }

    public static int getScriptDurationMillis(final String fileId) {
        String stringTime = fileId.substring(fileId.indexOf("") + 3);
        return (int) TimeUtils.parse(stringTime).convertTo(TimeUtils.TimeUnits.MILLISECONDS).getValue();
    }

    /**
     * The "t" or "start" parameter of a YouTube link in ms: "90", "90s" and "1m30s" all give 90000.
     * A link without one gives 0.
     */
    public static int getSeekTimeFromYoutubeUrl(String url) {
        // Only the first t= or start= parameter after ?, & or # is used, and its value ends at the
        // first character that is not a digit or h, m or s.
        Matcher param = Pattern.compile("[?&#](?:t|start)=([0-9hms]+)").matcher(url);
        if (!param.find()) {
            return 0;
        }
        // Each number is scaled by the unit letter after it, and a bare number counts as seconds:
        // t=1h2m5 gives 3600 + 120 + 5 = 3725 seconds, which is returned as 3725000.
        Matcher part = Pattern.compile("(\\d+)([hms]?)").matcher(param.group(1));
        int seconds = 0;
        while (part.find()) {
            int value = Integer.parseInt(part.group(1));
            String unit = part.group(2);
            seconds += unit.equals("h") ? value * 3600 : unit.equals("m") ? value * 60 : value;
        }
        return seconds * 1000;
    }

    /**
     * The video id of a youtu.be, watch?v=, embed/ or v/ link. A link in none of these forms
     * throws IllegalArgumentException.
     */
    public static String getVideoIdFromYoutubeUrl(String url) {
        // find scans from left to right and takes the first run of 11 letters, digits, underscores
        // or hyphens after youtu.be/, a v= parameter, /embed/ or /v/. Characters after the
        // eleventh are ignored, and a shorter id does not match, so the exception is thrown.
        Matcher matcher = Pattern.compile("(?:youtu\\.be/|[?&]v=|/embed/|/v/)([A-Za-z0-9_-]{11})").matcher(url);
        if (!matcher.find()) {
            throw new IllegalArgumentException("No YouTube video id in " + url);
        }
        return matcher.group(1);
    }

    /**
     * Schedules follow-up notifications after a topic ends. The state argument picks the message
     * set, and tasks 1005 and 1006 carry the short and long variants. State values other than
     * those handled below schedule nothing.
     */
    public void showTopicNotification(Context context, int userId, int catalogueId, int categoryId, Trend trend, Trend nextTrend, boolean isOpenWorld, int state) {

        // In open-world mode, only state 0 with expert chat enabled schedules anything, and that
        // notification points at the current trend.
        if (isOpenWorld) {
            BotNotification botNotification = new BotNotification(userId, catalogueId, categoryId, trend.getTrendId());
            if (state == 0 && UserSettingsController.getInstance().isExpertChatEnabled()) {
                botNotification.setTitle(context.getString(R.string.title_1st_topic_incomplete));
                botNotification.setAnalyticTag(context.getString(R.string.anl_1st_topic_incomplete));
                botNotification.setNotificationAction("helpshift://app.example/bot");
                SlingTaskHelper.addBotTopicNotificationTask(context, botNotification, 1004);
            }
        } else {
            // Targets the next topic when there is one, with its name added to the title as topic.
            // Without a next topic, a product notification is used and topic stays empty, which
            // later selects the course action instead of the bot action.
            UtterNotificationData notification;
            String topic = "";
            if (nextTrend != null) {
                notification = new BotNotification(userId, catalogueId, categoryId, nextTrend.getTrendId());
                topic = ": '" + nextTrend.getTrendTopic() + "'";
            } else {
                notification = new ProductNotification(userId, catalogueId, categoryId);
            }

            switch (state) {

                // Besides the completion message, this adds a reminder about the current trend
                // under 1006 when expert chat is enabled and live chat is not.
                case 1:

                    notification.setTitle(String.format(context.getString(R.string.title_1_topic_complete), topic));
                    notification.setAnalyticTag(context.getString(R.string.anl_1_topic_complete));
                    notification.setNotificationAction(StringUtils.isNullOrEmpty(topic) ? "helpshift://app.example/course" : "helpshift://app.example/bot");
                    SlingTaskHelper.addBotTopicNotificationTask(context, notification, 1005);
                    if (UserSettingsController.getInstance().isExpertChatEnabled() && !LiveChatController.getInstance().isLiveChatEnabled()){
                        BotNotification botNotification1 = new BotNotification(userId, catalogueId, categoryId, trend.getTrendId());
                        botNotification1.setTitle(context.getString(R.string.title_1_topic_complete_not_started_expert_chat));
                        botNotification1.setAnalyticTag(context.getString(R.string.anl_1_topic_complete_not_started_expert_chat));
                        botNotification1.setNotificationAction("helpshift://app.example/bot");
                        SlingTaskHelper.addBotTopicNotificationTask(context, botNotification1, 1006);
                    }

                    break;

                // Sends messages only while the trial is unused. The same notification object is
                // then given long-variant fields and queued under 1006 when the user has a
                // catalogue subscription.
                case 2:
                    if (!SubscriptionController.getInstance().isTrialUsed()) {
                        notification.setTitle(context.getString(R.string.title_2_topic_complete_short));
                        notification.setAnalyticTag(context.getString(R.string.anl_2_topic_complete_short));
                        notification.setNotificationAction("helpshift://app.example/bot");
                        SlingTaskHelper.addBotTopicNotificationTask(context, notification, 1005);

                        if (UserSettingsController.getInstance().isUserCatalogueSubscription()) {
                            notification.setTitle(context.getString(R.string.title_2_topic_complete_long));
                            notification.setAnalyticTag(context.getString(R.string.anl_2_topic_complete_long));
                            notification.setNotificationAction("helpshift://app.example/catalogue_payment");
                            SlingTaskHelper.addBotTopicNotificationTask(context, notification, 1006);
                        }
                    }
                    break;

                case 3:
                    notification.setTitle(context.getString(R.string.title_3_topic_complete_short));
                    notification.setAnalyticTag(context.getString(R.string.anl_3_topic_complete_short));
                    notification.setNotificationAction("helpshift://app.example/bot");
                    SlingTaskHelper.addBotTopicNotificationTask(context, notification, 1005);

                    notification.setTitle(context.getString(R.string.title_3_topic_complete_long));
                    notification.setAnalyticTag(context.getString(R.string.anl_3_topic_complete_long));
                    notification.setNotificationAction("helpshift://app.example/bot");
                    SlingTaskHelper.addBotTopicNotificationTask(context, notification, 1006);
                    break;

                // The long variant states the remaining free bots as the unlocked trend count
                // minus state. For example, 6 unlocked minus 4 leaves 2, so "2" goes into the
                // title; a result of 0 or less puts an empty string there.
                case 4:
                    notification.setTitle(context.getString(R.string.title_4_topic_complete_short));
                    notification.setAnalyticTag(context.getString(R.string.anl_4_topic_complete_short));
                    notification.setNotificationAction("helpshift://app.example/bot");
                    SlingTaskHelper.addBotTopicNotificationTask(context, notification, 1005);

                    if (!SubscriptionController.getInstance().isTrialUsed()) {
                        notification = new ProductNotification(userId, catalogueId, categoryId);
                        int remainingFreeBots = TrendManager.getInstance().getUnlockedTrendCount(userId) - state;
                        notification.setTitle(String.format(context.getString(R.string.title_4_topic_complete_long), remainingFreeBots > 0 ? "" + remainingFreeBots : ""));
                        notification.setAnalyticTag(context.getString(R.string.anl_4_topic_complete_long));
                        notification.setNotificationAction("helpshift://app.example/course");
                        SlingTaskHelper.addBotTopicNotificationTask(context, notification, 1006);
                    }
                    break;

                // The payment message under 1006 goes out only while the trial is unused. The
                // short message under 1005 always uses a fresh product notification with the home
                // action, whether or not there is a next topic.
                case 5:
                    if (!SubscriptionController.getInstance().isTrialUsed()) {
                        notification.setTitle(context.getString(R.string.title_5_topic_complete_long));
                        notification.setAnalyticTag(context.getString(R.string.anl_5_topic_complete_long));
                        notification.setNotificationAction("helpshift://app.example/catalogue_payment");
                        SlingTaskHelper.addBotTopicNotificationTask(context, notification, 1006);
                    }

                    notification = new ProductNotification(userId, catalogueId, categoryId);
                    notification.setTitle(context.getString(R.string.title_5_topic_complete_short));
                    notification.setAnalyticTag(context.getString(R.string.anl_5_topic_complete_short));
                    notification.setNotificationAction("helpshift://app.example/home");
                    SlingTaskHelper.addBotTopicNotificationTask(context, notification, 1005);
                    break;

                // Like case 1, the action depends on whether a next topic exists, but no
                // expert-chat reminder is added.
                case 6:
                    notification.setTitle(String.format(context.getString(R.string.title_6_topic_complete_short), topic));
                    notification.setAnalyticTag(context.getString(R.string.anl_6_topic_complete_short));
                    notification.setNotificationAction(StringUtils.isNullOrEmpty(topic) ? "helpshift://app.example/course" : "helpshift://app.example/bot");
                    SlingTaskHelper.addBotTopicNotificationTask(context, notification, 1005);
                    break;

                case 7:
                    notification.setTitle(context.getString(R.string.title_7_topic_complete_short));
                    notification.setAnalyticTag(context.getString(R.string.anl_7_topic_complete_short));
                    notification.setNotificationAction("helpshift://app.example/bot");
                    SlingTaskHelper.addBotTopicNotificationTask(context, notification, 1005);
                    break;
            }
        }
    }
}
