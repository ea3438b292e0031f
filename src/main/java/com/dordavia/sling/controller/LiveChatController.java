/*
 * Central singleton for the expert side of live chat: it reads and writes chat settings, builds
 * chat queries, sends messages, moves chat media to and from S3, and formats names, titles, times
 * and word diffs for the chat screens. Most calls go to LiveChatCommunicationController, keyed by
 * the chat that resolveChat picks: this controller's own liveChat for expert chats, or
 * PublicVideoChatController's current chat otherwise. Media transfers are tracked in the shared
 * map of TransferRecords in S3FileTransferHelper, keyed by transfer id; the two nested listeners
 * look records up there and report start, completion and failure. Closing a chat remotely is
 * asynchronous: the request is sent with code 9186 and the reply arrives through eventNotify,
 * which still needs liveChat set at that point.
 */
package com.dordavia.sling.controller;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.framework.core.events.EventManager;
import com.framework.core.events.EventListener;
import com.framework.core.logging.AppLogger;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.communication.LiveChatCommunicationController;
import com.dordavia.sling.communication.S3FileTransferHelper;
import com.dordavia.sling.communication.ServerEndpoints;
import com.dordavia.sling.communication.ServiceRequests;
import com.dordavia.sling.communication.WebServiceResult;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.media.MediaUtils;
import com.dordavia.sling.model.DeviceNotification;
import com.dordavia.sling.model.LiveChatConversation;
import com.dordavia.sling.model.LiveChatServerConfiguration;
import com.dordavia.sling.model.LiveChatServerConfigurations;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.model.livechat.ChatListQueryParams;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.ui.ScrSplash;
import com.dordavia.sling.ui.ServiceInvoker;
import com.dordavia.sling.ui.livechat.ScrLiveChatConversation;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.NotificationHelper;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.SystemUtils;
import com.dordavia.sling.util.TimeFormatter;
import com.dordavia.sling.util.TransferRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class LiveChatController implements EventListener {
	/**
	 * Global switch combined with the stored preference in isPremiumFilterActive; it is not
	 * persisted, so it resets whenever the class is loaded again.
	 */
	public static boolean filterEnabled = true;
	/**
	 * Created eagerly when the class loads, so the constructor's event registration happens on
	 * first use of any static member.
	 */
	private static final LiveChatController INSTANCE = new LiveChatController();
	private static String TAG = "LiveChatController";
	private LiveChat liveChat;
	private UploadListener uploadListener;
	private DownloadListener downloadListener;


	private LiveChatController() {
		registerEvents();
		uploadListener = new UploadListener();
		downloadListener = new DownloadListener();
	}

	public static LiveChatController getInstance() {
		return INSTANCE;
	}

	private void registerEvents() {
		// Subscribes to channels 3 and 7 with priority 1000; events from them arrive in
		// eventNotify.
		EventManager.getInstance().getChannel(3).register(this, 1000);
		EventManager.getInstance().getChannel(7).register(this, 1000);
	}

	public static boolean isPremiumFilterEnabled() {
		SettingsManager settingsManager = SettingsManager.getInstance();
		return settingsManager.getBoolean("EXPERT_CHAT_PREMIUM_FILTER", false);
	}

	public static void setPremiumFilterEnabled(boolean value) {
		SettingsManager settingsManager = SettingsManager.getInstance();
		settingsManager.putBoolean("EXPERT_CHAT_PREMIUM_FILTER", value);
	}

	/**
	 * True only when both the in-memory switch and the stored EXPERT_CHAT_PREMIUM_FILTER value are
	 * true; the stored value defaults to false.
	 */
	public static boolean isPremiumFilterActive() {
		return filterEnabled && isPremiumFilterEnabled();
	}

	/**
	 * Only toggles the unanswered-count subscription, and does nothing until the communication
	 * controller is initialized. ScrLiveChats calls this while it shows the count (premium filter
	 * off) and startTyping when it stops showing it.
	 */
	public void stopTyping() {
		if (LiveChatCommunicationController.getInstance().isInitialized()) {
			LiveChatCommunicationController.getInstance().subscribeUnansweredCount();
		}
	}

	/**
	 * Mirror of stopTyping: drops the unanswered-count subscription, again only after the
	 * communication controller is initialized.
	 */
	public void startTyping() {
		if (LiveChatCommunicationController.getInstance().isInitialized()) {
			LiveChatCommunicationController.getInstance().unsubscribeUnansweredCount();
		}
	}

	public static boolean isUtterProChatsActive() {
		// The key is made per user by appending the session user name, so each account on the
		// device keeps its own flag, defaulting to false.
		String id = "IS_UTTERPRO_CHATS_ACTIVE" + UserSession.getInstance().getUserName();
		SettingsManager settingsManager = SettingsManager.getInstance();
		return settingsManager.getBoolean(id, false);
	}

	public static void setUtterProChatsActive(boolean value) {
		String id = "IS_UTTERPRO_CHATS_ACTIVE" + UserSession.getInstance().getUserName();
		SettingsManager settingsManager = SettingsManager.getInstance();
		settingsManager.putBoolean(id, value);
	}

	public com.google.firebase.firestore.Query queryChatList(ChatListQueryParams params) {
		// When the list is filtered to both unanswered and premium chats, the query limit is
		// removed before the query is built; other combinations keep the limit carried in params.
		if (params.isFilterUnanswered() && params.isFilterPremium()) {
			params.setNoLimit();
		}

		return LiveChatCommunicationController.getInstance().queryPrivateChats(params);
	}

	public com.google.firebase.firestore.Query queryChats(boolean filterUnanswered, boolean filterPremium) {
		return LiveChatCommunicationController.getInstance().queryTutorChats(UserSession.getInstance().getUserName(), filterUnanswered, filterPremium);
	}

	public com.google.firebase.firestore.Query queryAllChats() {
		return LiveChatCommunicationController.getInstance().queryRecentPrivateChats();
	}

	public com.google.firebase.firestore.Query queryTutorChats() {
		return LiveChatCommunicationController.getInstance().queryRecentTutorChats(UserSession.getInstance().getUserName());
	}

	public boolean isFirebaseAuthorised() {
		SettingsManager settingsManager = SettingsManager.getInstance();
		return settingsManager.getBoolean("IS_FIREBASE_AUTHORISED", false);
	}

	/**
	 * Expert chats use the chat held here; every other chat is the one held by
	 * PublicVideoChatController. Callers that dereference the result need the chosen chat to be
	 * set.
	 */
	private LiveChat resolveChat(boolean isExpertChat) {
		return isExpertChat ? getLiveChat() : PublicVideoChatController.getInstance().getCurrentChat();
	}

	public LiveChat getLiveChat() {
		return liveChat;
	}

	public void setLiveChat(LiveChat liveChat) {
		this.liveChat = liveChat;
	}

	public void clearLiveChat() {
		liveChat = null;
	}

	public void saveLiveChat() {
		LiveChatCommunicationController.getInstance().subscribePrivateChat(liveChat);
	}

	public void clearLiveChats() {
		LiveChatCommunicationController.getInstance().unsubscribePrivateChat();
	}

	/**
	 * Drops the private-chat subscription first and then forgets the local chat.
	 */
	public void closeLiveChat() {
		getInstance().clearLiveChats();
		getInstance().clearLiveChat();
	}

	/**
	 * Sends a close request for the current chat. liveChat must be non-null both now and when the
	 * reply arrives, since eventNotify case 9186 reads its id again.
	 */
	public void closeLiveChatRemotely() {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");

		LiveChatServerConfiguration liveChatConfiguration;
		LiveChatServerConfigurations liveChatConfig = AppConfigurationController.getInstance().getLiveChatConfiguration();
		// The x-api-key header is added only when a live configuration exists and its key is not
		// blank; the other headers are always sent.
		if (liveChatConfig != null) {
			liveChatConfiguration = liveChatConfig.getLive();
			if (liveChatConfiguration != null && StringUtils.isNotBlank(liveChatConfiguration.getxApiKey())) {
				headers.put("x-api-key", liveChatConfiguration.getxApiKey());
			}
		}

		headers.put("x-api-version", "1");

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("chatId", liveChat.getId());
		params.put("tutorId", UserSession.getInstance().getUserName());

		String url = ServerEndpoints.ChatUrls.DELETE_CLOSE_LIVE_CHAT.getUrl();
		// Request code 9186 ties the response to the matching case in eventNotify.
		ServiceRequests.executeSecureRequest(url, params, headers, 9186, true);
	}

	public boolean isChatFeatureEnabled() {
		return UserSettingsController.getInstance().isUtterLiveChatEnabled2();
	}

	public boolean isLiveChatEnabled() {
		return isChatFeatureEnabled();
	}

	public boolean isWordCorrectionEnabled() {
		try {
			String featureString = FirebaseRemoteConfigController.getInstance().getConfigString("is_feat_word_correction_enabled");
			// parseBoolean gives true only for "true" in any letter case; null, empty or any other
			// text gives false, and any exception while reading the config also yields false.
			return Boolean.parseBoolean(featureString);
		} catch (Exception e) {
			return false;
		}
	}

	public void sendTextMessage(String msgValue, boolean isExpertChat, boolean disclaimer) {
		// Nothing is sent when the resolved chat is null.
		LiveChat liveChat = resolveChat(isExpertChat);
		if (liveChat != null)
			LiveChatCommunicationController.getInstance().setActiveTutor(isExpertChat, liveChat, msgValue, disclaimer);
	}

	public void sendUserDetails() {
		UtterUser user = UserSession.getInstance().getCurrentUser();
		if (user != null) {
			// The tutor record is updated with id, names, presence and the current device token;
			// nothing happens without a signed-in user.
			String token = GcmController.getInstance().getDeviceToken();
			LiveChatCommunicationController.getInstance().updateTutorInfo(user.getId(), user.getFullName(), user.getDisplayName(), getPresenceStatus(user.getId()), token);
		}
	}

	public void removeUser() {
		UtterUser user = UserSession.getInstance().getCurrentUser();
		if (user != null) {
			LiveChatCommunicationController.getInstance().clearFcmId(user.getId());
		}
	}

	public void setPresenceStatus(int presence) {
		SettingsManager settingsManager = SettingsManager.getInstance();
		// Stores the presence locally and then notifies through ServiceInvoker; it does not reach
		// the chat backend, which updatePresenceStatus does first.
		settingsManager.putInt("USER_PRESENCE_STATUS", presence);
		ServiceInvoker.invokeService(14, 76, presence);
	}

	public void updatePresenceStatus(int presence) {
		LiveChatCommunicationController.getInstance().setUserPresenceStatus(UserSession.getInstance().getUserName(), true, presence);
		setPresenceStatus(presence);
	}

	public int getPresenceStatus(String userId) {
		int presence;
		SettingsManager settingsManager = SettingsManager.getInstance();
		// -1 marks that no presence was ever stored; in that case the user's presence is
		// subscribed to and 1 is returned without being saved.
		presence = settingsManager.getInt("USER_PRESENCE_STATUS", -1);
		if (presence == -1) {
			LiveChatCommunicationController.getInstance().subscribeUserPresence(true, userId);
			presence = 1;
		}
		return presence;
	}

	public com.google.firebase.database.Query queryMessages(boolean isExpertChat, boolean fetchLimited) {
		LiveChat liveChat = resolveChat(isExpertChat);
		// The resolved chat must be non-null here, since its id is read without a check.
		return LiveChatCommunicationController.getInstance().getMessageRef(isExpertChat, fetchLimited, liveChat.getId());
	}

	public String createConversationMessage(boolean isExpertChat, LiveChatConversation conversation) {
		// Sender user name and display name are stamped on the conversation before sending;
		// getCurrentUser must be non-null. The returned id comes from sendMessage and is what
		// uploadMediaMessage uses to track the upload.
		conversation.setfromUser(UserSession.getInstance().getUserName());
		String displayName = UserSession.getInstance().getCurrentUser().getDisplayName();
		conversation.setFdn(displayName);
		LiveChat liveChat = resolveChat(isExpertChat);
		return LiveChatCommunicationController.getInstance().sendMessage(isExpertChat, conversation, liveChat);
	}

	public void uploadMediaMessage(boolean isExpertChat, LiveChatConversation conversation) {
		// The full local path is kept for the upload, while the message itself carries only the
		// base name, so the stored message and the S3 key share that file name.
		final String resource = conversation.getMediaPath();
		String fileName = StoragePaths.getBaseName(resource, true);
		conversation.setMediaPath(fileName);
		String messageId = createConversationMessage(isExpertChat, conversation);

		// Types 2 to 5 are uploaded to the media folder under the same file name, with request id
		// -1; other types are sent as the message alone.
		switch (conversation.getType()) {
			case 2:
			case 3:
			case 4:
			case 5:
				final String s3Resource = S3FileTransferHelper.getInstance().getMediaFolder() + conversation.getMediaPath();
				startUpload(-1, isExpertChat, messageId, resource, s3Resource);
				break;
		}
	}

	public void sendConversation(boolean isExpertChat, LiveChatConversation conversation) {
		LiveChat liveChat = resolveChat(isExpertChat);
		LiveChatCommunicationController.getInstance().updateMessage(isExpertChat, conversation, liveChat);
	}

	public void setTyping(String userId, boolean typing) {
		// Always uses this controller's own liveChat, whatever kind of chat the caller is in.
		LiveChatCommunicationController.getInstance().setTypingTutor(liveChat, userId, typing);
	}

	public void syncSentAudio() {
		// Builds a new file path in the sent audio folder and starts recording into it.
		final String sentMediaFilePath = StoragePaths.createMediaFilePath(StoragePaths.Category2.SENT, StoragePaths.MediaType.AUDIO);
		MediaUtils.getInstance().startAudioRecording2(sentMediaFilePath);
	}

	// Listeners
	class UploadListener implements TransferListener {
		@Override
		public void onStateChanged(final int transferId, TransferState state) {
			final S3FileTransferHelper transferHelper = S3FileTransferHelper.getInstance();
			switch (state) {
				case IN_PROGRESS:
					TransferRecord transferRecord = transferHelper.getTransferRecords().get(transferId);
					if (transferRecord == null) break;
					onTransferStarted(transferRecord, true);
					break;
				case COMPLETED:
					transferRecord = transferHelper.getTransferRecords().get(transferId);
					if (transferRecord == null) break;
					onUploadComplete(transferRecord);
					// The record is removed two seconds later rather than at once, so during that
					// window startUpload still finds the messageId and skips a repeated upload.
					// new Handler() takes the Looper of the thread running this callback.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							transferHelper.getTransferRecords().remove(transferId);
						}
					}, 2000);
					break;
				case CANCELED:
				case FAILED:
					transferRecord = transferHelper.getTransferRecords().get(transferId);
					if (transferRecord == null) break;
					onTransferFailed(transferRecord, true);
					new Handler().postDelayed(new Runnable() {
						public void run() {
							transferHelper.getTransferRecords().remove(transferId);
						}
					}, 2000);
					break;
			}

		}

		@Override
		public void onProgressChanged(int transferId, long bytesTransfered, long bytesTotal) {}

		@Override
		public void onError(int transferId, Exception ex) {
			TransferRecord transferRecord = S3FileTransferHelper.getInstance().getTransferRecords().get(transferId);
			if (transferRecord == null) return;
			onTransferFailed(transferRecord, true);
		}
	}

	/**
	 * Same lookup pattern as UploadListener, but records are removed right away on completion,
	 * cancel or failure, and a start only logs because downloads change no message status.
	 */
	class DownloadListener implements TransferListener {

		@Override
		public void onStateChanged(int transferId, TransferState state) {
			final S3FileTransferHelper transferHelper = S3FileTransferHelper.getInstance();
			switch (state) {
				case IN_PROGRESS:
					TransferRecord transferRecord = transferHelper.getTransferRecords().get(transferId);
					if (transferRecord == null) break;
					onTransferStarted(transferRecord, false);
					break;
				case COMPLETED:
					transferRecord = transferHelper.getTransferRecords().get(transferId);
					if (transferRecord == null) break;
					onDownloadComplete(transferRecord);
					transferHelper.getTransferRecords().remove(transferId);
					break;
				case CANCELED:
				case FAILED:
					transferRecord = transferHelper.getTransferRecords().get(transferId);
					if (transferRecord == null) break;
					onTransferFailed(transferRecord, false);
					transferHelper.getTransferRecords().remove(transferId);
					break;
			}
		}

		@Override
		public void onProgressChanged(int transferId, long bytesCurrent, long bytesTotal) {

		}

		@Override
		public void onError(int transferId, Exception ex) {
			TransferRecord transferRecord = S3FileTransferHelper.getInstance().getTransferRecords().get(transferId);
			if (transferRecord == null) return;
			onTransferFailed(transferRecord, false);
		}
	}

	/**
	 * Skips the upload when any stored record already has this messageId, whether upload or
	 * download. A record is stored only when uploadFile returns an id other than -1; that id is
	 * the key the listeners use.
	 */
	public void startUpload(int requestId, boolean isExpertChat, String messageId, String resource, String s3Resource) {
		HashMap<Integer, TransferRecord> transferHashMap = S3FileTransferHelper.getInstance().getTransferRecords();
		for (Integer key : transferHashMap.keySet()) {
			TransferRecord value = transferHashMap.get(key);
			if (value.getMessageId().equals(messageId)) {
				AppLogger.log(8, TAG, "Upload already in progress");
				return;
			}
		}
		int transferId = S3FileTransferHelper.getInstance().uploadFile(resource, s3Resource, uploadListener, null);
		if (transferId != -1) {
			// The chat id is taken from the chat resolved now, so the status updates made later by
			// the listeners target this chat even if the current chat changes.
			TransferRecord transferRecord = new TransferRecord(requestId, isExpertChat, messageId, resolveChat(isExpertChat).getId(), s3Resource);
			S3FileTransferHelper.getInstance().getTransferRecords().put(transferId, transferRecord);
		}
	}

	/**
	 * Same duplicate check and record handling as startUpload; note that s3Resource comes before
	 * resource here, and the record stores the local path.
	 */
	public void startDownload(int requestId, boolean isExpertChat, String messageId, String s3Resource, String resource) {
		HashMap<Integer, TransferRecord> transferHashMap = S3FileTransferHelper.getInstance().getTransferRecords();
		for (Integer key : transferHashMap.keySet()) {
			TransferRecord value = transferHashMap.get(key);
			if (value.getMessageId().equals(messageId)) {
				AppLogger.log(8, TAG, "Download already in progress");
				return;
			}
		}

		int id = S3FileTransferHelper.getInstance().downloadFile(s3Resource, resource, downloadListener);
		if (id != -1) {
			TransferRecord transferRecord = new TransferRecord(requestId, isExpertChat, messageId, resolveChat(isExpertChat).getId(), resource);
			transferHashMap.put(id, transferRecord);
		}
	}

	/**
	 * Resumes media for one message. Without a network it notifies through ServiceInvoker and
	 * stops. A local file with media status 1 is uploaded again; a missing file with status 3 is
	 * downloaded; other combinations do nothing.
	 */
	public void transferMedia(int requestId, boolean isExpertChat, LiveChatConversation conversation) {
		String messageId = conversation.getId();
		if (!NetworkUtils.isNetworkAvailable()) {
			ServiceInvoker.invokeService(8, 68, null);
			return;
		}

		final String s3Path = conversation.getMediaPath();
		// Own messages are stored under SENT and others under RECEIVED, so the same S3 name maps
		// to different local paths for sender and receiver.
		final StoragePaths.Category2 category = conversation.isMine() ? StoragePaths.Category2.SENT : StoragePaths.Category2.RECEIVED;
		final String resource = StoragePaths.getMediaPath(category, getInstance().getMediaType(conversation.getType()), s3Path);
		boolean fileExists = new File(resource).exists();

		if (fileExists) {
			if (conversation.getMediaStatus() == 1)
				startUpload(requestId, isExpertChat, messageId, resource, S3FileTransferHelper.getInstance().getMediaFolder() + StoragePaths.getFileName(conversation.getMediaPath()));
		} else {
			if (conversation.getMediaStatus() == 3)
				startDownload(requestId, isExpertChat, messageId, S3FileTransferHelper.getInstance().getMediaFolder() + s3Path, resource);
		}
	}

	/**
	 * Only uploads change the message status, to 2, and notify with the record's request id;
	 * downloads are only logged.
	 */
	private void onTransferStarted(TransferRecord transferRecord, boolean isUpload) {
		String direction = isUpload ? "uploading" : "downloading";
		AppLogger.log(Log.INFO, TAG, "handleMediaTransferStarted " + direction + ":  messageId " + transferRecord.getMessageId() + " resource " + transferRecord.getFilePath());

		if (isUpload) {
			LiveChatCommunicationController.getInstance().updateMediaStatus(transferRecord.isExpertChat(), transferRecord.getChatId(), transferRecord.getMessageId(), 2, null);
			ServiceInvoker.invokeService(8, 26, transferRecord.getRequestId());
		}
	}

	private void onUploadComplete(TransferRecord transferRecord) {
		final File file = new File(transferRecord.getFilePath());
		final String filename = file.getName();
		AppLogger.log(Log.INFO, TAG, "handleMediaUploadComplete:  messageId " + transferRecord.getMessageId() + " resource " + transferRecord.getFilePath());

		// Sets status 3 together with the bare file name, which is the state transferMedia later
		// treats as ready for download.
		LiveChatCommunicationController.getInstance().updateMediaStatus(transferRecord.isExpertChat(), transferRecord.getChatId(), transferRecord.getMessageId(), 3, filename);
		ServiceInvoker.invokeService(8, 26, transferRecord.getRequestId());
	}

	private void onDownloadComplete(TransferRecord transferRecord) {
		AppLogger.log(Log.INFO, TAG, "handleMediaDownloadComplete:  messageId " + transferRecord.getMessageId() + " resource " + transferRecord.getFilePath());
		ServiceInvoker.invokeService(8, 26, transferRecord.getRequestId());
	}

	private void onTransferFailed(TransferRecord transferRecord, boolean isUpload) {
		String direction = isUpload ? "uploading" : "downloading";
		AppLogger.log(Log.INFO, TAG, "handleMediaTransferFailed " + direction + ":  messageId " + transferRecord.getMessageId() + " resource " + transferRecord.getFilePath());

		// A failed upload sets status 1, so a later transferMedia call with the file still present
		// uploads it again; failed downloads keep their status.
		if (isUpload)
			LiveChatCommunicationController.getInstance().updateMediaStatus(transferRecord.isExpertChat(), transferRecord.getChatId(), transferRecord.getMessageId(), 1, null);

		ServiceInvoker.invokeService(8, 26, transferRecord.getRequestId());
	}

	/**
	 * Maps 2 to audio, 3 to image and 4 to video; any other type, including 5, falls back to
	 * image.
	 */
	public StoragePaths.MediaType getMediaType(int type) {
		StoragePaths.MediaType mediaType = StoragePaths.MediaType.IMAGE;
		switch (type) {
			case 2:
				mediaType = StoragePaths.MediaType.AUDIO;
				break;
			case 3:
				mediaType = StoragePaths.MediaType.IMAGE;
				break;
			case 4:
				mediaType = StoragePaths.MediaType.VIDEO;
				break;
		}
		return mediaType;
	}

	public void openChat(LiveChat liveChat, Context caller) {
		// The chat is stored before the screen starts so the conversation screen can read it
		// through getLiveChat. FLAG_ACTIVITY_NEW_TASK lets callers start it from a non-activity
		// context.
		setLiveChat(liveChat);
		Intent intent = new Intent(caller, ScrLiveChatConversation.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		caller.startActivity(intent);
	}

	public String formatTime(Context context, long timeInMillis) {
		String time;
		long timeDiff = System.currentTimeMillis() - timeInMillis;

		// Only a difference from -10 up to 0 ms counts as just now. A time more than 10 ms in the
		// future is negative, so it falls into the same-day branch and shows a clock time.
		if (timeDiff >= -10 && timeDiff < 1) {
			time = context.getString(R.string.lbl_just_now);
		} else if (timeDiff <= (DateUtils.DAY_IN_MILLIS)) {// 1 day
			// For example, a message from 3 hours ago shows as a clock time such as 2:15 PM, and
			// one from 2 days ago shows as a date such as Mar 04, 2024.
			time = TimeFormatter.formatMillis("h:mm aa", timeInMillis);
		} else {
			time = TimeFormatter.formatMillis("MMM dd, yyyy", timeInMillis);
		}

		return time;
	}

	public String formatRelativeTime(Context context, long timeInMillis, boolean isToday) {
		String time;
		// The full fallback text is only used beyond seven days; isToday decides whether it also
		// includes the clock time.
		String format = isToday ? "MMM dd, yyyy h:mm aa" : "MMM dd, yyyy";
		String lastMessageTime = TimeFormatter.formatMillis(format, timeInMillis);
		long timeDiff = System.currentTimeMillis() - timeInMillis;
		// Traced: 30 seconds ago gives 0 minutes and just now, 45 minutes gives 45 minutes, 90
		// minutes gives 1 hour, 36 hours gives yesterday, 5 days gives 5 days, and 10 days gives
		// the formatted date. Future times give just now.
		if (timeDiff < 1) {
			time = context.getString(R.string.lbl_just_now);
		} else if (timeDiff <= (DateUtils.HOUR_IN_MILLIS)) {// 1 hour
			int mins = (int) (timeDiff / DateUtils.MINUTE_IN_MILLIS);
			if (mins < 1)
				time = context.getString(R.string.lbl_just_now);
			else
				time = context.getResources().getQuantityString(R.plurals.lbl_plurals_mins, mins, mins);
		} else if (timeDiff <= (DateUtils.DAY_IN_MILLIS)) {// 1 day
			int hrs = (int) (timeDiff / DateUtils.HOUR_IN_MILLIS);
			time = context.getResources().getQuantityString(R.plurals.lbl_plurals_hours, hrs, hrs);
		} else if (timeDiff <= (2 * DateUtils.DAY_IN_MILLIS)) {// 2 days
			time = context.getString(R.string.lbl_yesterday);
		} else if (timeDiff <= (7 * DateUtils.DAY_IN_MILLIS)) {// 1 week
			int days = (int) (timeDiff / DateUtils.DAY_IN_MILLIS);
			time = context.getResources().getQuantityString(R.plurals.lbl_plurals_days, days, days);
		} else {
			time = lastMessageTime;
		}

		return time;
	}

	/**
	 * Returns the space-separated tokens of string2 that also occur in string1, in string2 order
	 * and keeping string2's duplicates; diffWords consumes this list.
	 */
	private ArrayList<String> commonWords(String string1, String string2) {
		ArrayList<String> word1 = new ArrayList();
		ArrayList<String> word2 = new ArrayList();
		StringTokenizer st1 = new StringTokenizer(string1, " ");

		while (st1.hasMoreTokens()) {
			word1.add(st1.nextToken());
		}

		StringTokenizer st2 = new StringTokenizer(string2, " ");
		while (st2.hasMoreTokens()) {
			String token = st2.nextToken();
			if (word1.contains(token)) {
				word2.add(token);
			}
		}

		return word2;
	}

	public ArrayList<ArrayMap<String, Object>> diffWords(String string1, String string2) {
		String[] words1 = string1.trim().split("\\s+");
		String[] words2 = string2.trim().split("\\s+");
		ArrayList<String> commonWords = commonWords(string1, string2);
		int wordState;
		int i = 0;
		int j = 0;
		ArrayList<ArrayMap<String, Object>> words = new ArrayList<ArrayMap<String, Object>>(words2.length);
		while (i < words1.length) {
			if (commonWords.contains(words1[i])) {
				// A shared word that is also next in string2 is matched straight away and both
				// cursors advance.
				if (words1[i].equals(words2[j])) {
					wordState = 3;
					ArrayMap<String, Object> info = new ArrayMap<String, Object>();
					info.put("KEY_WORD", words1[i]);
					info.put("KEY_STATE", wordState);
					words.add(info);
					commonWords.remove(words2[j]);
					i++;
					j++;
				} else {
					// Otherwise the string2 words before the next match are emitted as state 1 and
					// dropped from the shared list, so they cannot be matched later.
					while (words2[j].equals(words1[i]) == false) {
						if (commonWords.contains(words2[j]))
							commonWords.remove(words2[j]);

						wordState = 1;
						ArrayMap<String, Object> info = new ArrayMap<String, Object>();
						info.put("KEY_WORD", words2[j]);
						info.put("KEY_STATE", wordState);
						words.add(info);
						j++;
					}

					wordState = 3;
					ArrayMap<String, Object> info = new ArrayMap<String, Object>();
					info.put("KEY_WORD", words1[i]);
					info.put("KEY_STATE", wordState);
					words.add(info);
					// words2[j] equals words1[i] at this point, so this removes one occurrence of
					// the matched word.
					commonWords.remove(words2[j]);
					i++;
					j++;
				}
			} else {
				wordState = 2;
				ArrayMap<String, Object> info = new ArrayMap<String, Object>();
				info.put("KEY_WORD", words1[i]);
				info.put("KEY_STATE", wordState);
				words.add(info);
				i++;
			}

		}

		// Any string2 words left after string1 is consumed are added as state 1.
		while (j < words2.length) {
			wordState = 1;
			ArrayMap<String, Object> info = new ArrayMap<String, Object>();
			info.put("KEY_WORD", words2[j]);
			info.put("KEY_STATE", wordState);
			words.add(info);
			j++;
		}

		return words;
	}

	/**
	 * A null chat gives the generic learner label. A typing learner takes precedence over the
	 * learner ID, and the generic label is the last fallback.
	 */
	public String getLearnerDisplayName(Context context, LiveChat liveChat) {
		String learnerName = "";

		if (liveChat == null) {
			learnerName = context.getResources().getString(R.string.str_Learner);
			return learnerName;
		}

		boolean isTyping = false;
		HashMap<String, Boolean> typingLearners = liveChat.getTypingLearners();
		if (typingLearners != null && !typingLearners.isEmpty()) {
			for (String key : typingLearners.keySet()) {
				if (typingLearners.get(key))
					isTyping = true;
			}
		}

		if (isTyping)
			learnerName = context.getString(R.string.msg_learner_typing);
		else if (StringUtils.isNotBlank(liveChat.getLearnerID()))
			learnerName = liveChat.getLearnerID();
		else
			learnerName = context.getResources().getString(R.string.str_Learner);

		return learnerName;
	}

	public String getChatTitle(LiveChat chat) {
		String title;
		// With pro chats active the title falls back from full name to display name to the chat
		// title, skipping blank values; otherwise only the chat title is used.
		if (LiveChatController.isUtterProChatsActive()) {
			title = chat.getLfn();
			if (!StringUtils.isNotBlank(title)) {
				title = chat.getLdn();
			}
			if (!StringUtils.isNotBlank(title)) {
				title = chat.getTitle();
			}
		} else {
			title = chat.getTitle();
		}

		return title;
	}

	private boolean isAppInBackground() {
		return !UtterApp.isAppInForeground();
	}

	public boolean hasActiveTutors(LiveChat conversation) {
		// Counts entries set to true whose key differs from the current user's display name, so
		// the user's own entry never counts. A null map means no active tutors.
		HashMap<String, Boolean> activeTutors = conversation.getActiveTutors();
		if (activeTutors == null) return false;
		int activeTutorsCount = 0;
		for (String key : activeTutors.keySet()) {
			if (!key.equals(UserSession.getInstance().getCurrentUser().getDisplayName()) && activeTutors.get(key)) {
				activeTutorsCount++;
			}
		}

		if (activeTutorsCount > 0)
			return true;
		else
			return false;
	}

	/**
	 * Typing tutors, excluding the current user, take precedence over active ones. With two tutors
	 * only the first name is passed to the format; with more, the first name and the number of
	 * others, so 4 typing tutors give the first name and 3.
	 */
	public String getTutorStatusText(Context context, LiveChat conversation) {
		String statusText = null;
		HashMap<String, Boolean> typingTutors = conversation.getTypingTutors();
		if (typingTutors != null && !typingTutors.isEmpty()) {
			ArrayList<String> tutorNames = new ArrayList<String>();
			for (String key : typingTutors.keySet()) {
				if (!key.equals(UserSession.getInstance().getCurrentUser().getDisplayName()) && typingTutors.get(key)) {
					tutorNames.add(key);
				}
			}

			if (!tutorNames.isEmpty()) {
				switch (tutorNames.size()) {
					case 1:
						statusText = String.format(context.getString(R.string.msg_one_tutor_typing), tutorNames.get(0));
						break;
					case 2:
						statusText = String.format(context.getString(R.string.msg_two_tutors_typing), tutorNames.get(0));
						break;
					default:
						statusText = String.format(context.getString(R.string.msg_two_plus_tutors_typing), tutorNames.get(0), tutorNames.size() - 1);
				}
				return statusText;
			}
		}

		HashMap<String, Boolean> activeTutors = conversation.getActiveTutors();
		// A null active map or no other active tutors returns null, so callers must handle a
		// missing status text.
		if (activeTutors == null) return null;
		ArrayList<String> tutorNames = new ArrayList<String>();
		for (String key : activeTutors.keySet()) {
			if (!key.equals(UserSession.getInstance().getCurrentUser().getDisplayName()) && activeTutors.get(key)) {
				tutorNames.add(key);
			}
		}

		switch (tutorNames.size()) {
			case 0:
				statusText = null;
				break;
			case 1:
				statusText = String.format(context.getString(R.string.msg_one_tutor_active), tutorNames.get(0));
				break;
			case 2:
				statusText = String.format(context.getString(R.string.msg_two_tutors_active), tutorNames.get(0));
				break;
			default:
				statusText = String.format(context.getString(R.string.msg_two_plus_tutors_active), tutorNames.get(0), tutorNames.size() - 1);
		}

		return statusText;
	}

	public String getChatDisplayName(Context context, LiveChat conversation) {
		String senderName = null;
		// 1: last message was sent by a tutor
		if (conversation.getLmf() == 1) {
			senderName = conversation.getLmtn();
			if (!StringUtils.isNotBlank(senderName)) {
				senderName = conversation.getLmfu();
				if (StringUtils.isNotBlank(senderName)) {
					senderName = truncate(senderName, 7);
				} else
					senderName = context.getResources().getString(R.string.str_Tutor);
			}
		} else {
			senderName = conversation.getLdn();

			if (!StringUtils.isNotBlank(senderName)) {
				senderName = conversation.getLearnerID();
				if (StringUtils.isNotBlank(senderName)) {
					senderName = truncate(senderName, 7);
				} else
					senderName = context.getResources().getString(R.string.str_Learner);
			}
		}

		return senderName;
	}

	/**
	 * Keeps the first size characters when the text is at least that long, so "abcdefghij" becomes
	 * "abcdefg" and a 7-character value is returned unchanged.
	 */
	private String truncate(String source, int size) {
		if (source.length() >= size)
			return source.substring(0, size);
		else
			return source;
	}

	/**
	 * Same fallback order as getChatTitle, but it tests for null or empty text rather than blank,
	 * and it returns EXPERT CHAT for a null chat or an empty final title.
	 */
	public String getChatHeaderTitle(LiveChat liveChat) {
		if (liveChat == null)
			return "EXPERT CHAT";

		String title = liveChat.getTitle();
		if (LiveChatController.isUtterProChatsActive()) {
			title = liveChat.getLfn();

			if (StringUtils.isNullOrEmpty(title)) {
				title = liveChat.getLdn();
			}
			if (StringUtils.isNullOrEmpty(title)) {
				title = liveChat.getTitle();
			}
		}

		if (StringUtils.isNullOrEmpty(title))
			title = "EXPERT CHAT";

		return title;
	}

	public String getExpertActivityUrl() {
		String userId = UserSession.getInstance().getUserName();
		// A blank user name is put into the URL as it is; otherwise its bytes are Base64 encoded
		// without line breaks, so "abc" becomes "YWJj".
		String encodedUserID = userId;
		if (StringUtils.isNotBlank(userId))
			encodedUserID = Base64.encodeToString(userId.getBytes(), Base64.NO_WRAP);

		return String.format(ServerEndpoints.DashboardUrls.EXPERT_ACTIVITY.getUrl(), encodedUserID);
	}

	public boolean isGrammarlyInstalled(Context context) {
		// Checks only whether the keyboard package named here is installed on the device.
		return SystemUtils.isPackageInstalled(context, "com.grammarly.android.keyboard");
	}

	@Override
	public int eventNotify(int eventId, Object arg) {
		// Handled cases return 2 and unhandled ones return 3; case 261 returns 3 after acting, as
		// does a 9186 reply whose type is not 0.
		int retCode = 2;
		switch (eventId) {
			case 261:
				sendUserDetails();
				retCode = 3;
				break;
			case 24:
				// Shows a system notification only while the app is in the background. ChatController posts
				// its session messages under the same id; they carry no notification.
				if (isAppInBackground() && arg instanceof DeviceNotification) {
					DeviceNotification notification = (DeviceNotification) arg;
					Intent intent = new Intent(UtterApp.appContext, ScrSplash.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					// A fresh data URI makes each intent distinct from earlier ones, so a new
					// one-shot PendingIntent is created even though request code 9969 is reused.
					intent.setData(Uri.parse(String.valueOf(StringUtils.generateId())));
					final int requestId = 9969;
					PendingIntent pendingIntent = PendingIntent.getActivity(UtterApp.appContext, requestId, intent, PendingIntent.FLAG_ONE_SHOT);
					NotificationHelper.getInstance().showNotification(15001, notification.getContentTitle(), null, null, -1, true, pendingIntent);
				}
				break;
			case 9186: {
				WebServiceResult webServiceResult = (WebServiceResult) arg;
				// Only type 0 results are acted on. A 200 status marks the chat closed with status
				// 3, clears liveChat and notifies; any other status sends a different notice and
				// keeps the chat.
				if (webServiceResult.getType() == 0) {
					if (webServiceResult.getStatusCode() == 200) {
						LiveChatCommunicationController.getInstance().updateChatStatus(true, liveChat.getId(), 3);
						liveChat = null;
						ServiceInvoker.invokeService(8, 244, null);
					} else {
						ServiceInvoker.invokeService(8, 245, null);
					}
				} else
					retCode = 3;
			}
			break;
			default:
				retCode = 3;
				break;
		}

		return retCode;
	}


	/**
	 * Action 2 maps to payment strings and 1 to review strings, with showMessageLeft choosing the
	 * taken variant; any other type returns the generic error string.
	 */
	public int getReviewActionMessage(int actionType, boolean showMessageLeft) {
		int messageId;
		switch (actionType) {
			case 2:
				messageId = showMessageLeft ? R.string.msg_live_chat_action_taken_payment_req : R.string.msg_live_chat_action_payment_req;
				break;
			case 1:
				messageId = showMessageLeft ? R.string.msg_live_chat_action_taken_review_req : R.string.msg_live_chat_action_review_req;
				break;
			default:
				messageId = R.string.error_something_went_wrong;
				break;
		}
		return messageId;
	}

	/**
	 * Only action 2 depends on the version, which must be at least 156, so 155 gives false and 156
	 * gives true; every other action is supported.
	 */
	public boolean isPaymentVersionSupported(int actionType, int supportedVersion) {
		boolean isActionSupported = true;
		switch (actionType) {
			case 2:

				if (supportedVersion < 156) {
					isActionSupported = false;
				} else {
					isActionSupported = true;
				}

				break;

			case 1:
				isActionSupported = true;
				break;

			default:
				isActionSupported = true;
				break;
		}

		return isActionSupported;
	}

	/**
	 * Same action mapping as getReviewActionMessage but for icons; unknown types return -1, which
	 * callers must check before using it as a drawable.
	 */
	public int getActionIcon(int actionType, boolean showMessageLeft) {
		int messageId;
		switch (actionType) {
			case 2:
				messageId = showMessageLeft ? R.drawable.ic_payment_accepted_v : R.drawable.ic_payment_sent_v;
				break;
			case 1:
				messageId = showMessageLeft ? R.drawable.ic_review_accepted_v : R.drawable.ic_review_sent_v;
				break;
			default:
				messageId = -1;
				break;
		}
		return messageId;
	}

	/**
	 * Same rule as isPaymentVersionSupported with a threshold of 159: 158 gives false and 159
	 * gives true for action 2.
	 */
	public boolean isNewPaymentVersionSupported(int actionType, int supportedVersion) {
		boolean isActionSupported = true;
		switch (actionType) {
			case 2:

				if (supportedVersion < 159) {
					isActionSupported = false;
				} else {
					isActionSupported = true;
				}

				break;

			case 1:
				isActionSupported = true;
				break;

			default:
				isActionSupported = true;
				break;
		}

		return isActionSupported;
	}
}
