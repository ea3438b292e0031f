/*
 * Keeps track of the public video chat currently open and wraps LiveChatCommunicationController
 * for subscribing to it, querying chat lists and building chat labels. The single instance holds
 * currentChat: openChat sets it before starting the conversation screen, notifyCurrentChat later
 * subscribes to it, so a chat has to be set before notifying, and reset unsubscribes and then
 * clears it. A per-user flag in SettingsManager records whether public chats are active.
 */
package com.dordavia.sling.controller;

import android.content.Context;
import android.util.Log;

import com.framework.core.logging.AppLogger;
import com.dordavia.sling.communication.LiveChatCommunicationController;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.livechat.ChatListQueryParams;
import com.dordavia.sling.model.livechat.publicvideochat.PublicVideoChat;
import com.dordavia.sling.ui.livechat.publicvideochat.ScrPublicVideoChatConversation;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.TimeFormatter;

import java.util.HashMap;

public class PublicVideoChatController {
    private final static PublicVideoChatController instance = new PublicVideoChatController();
    private HashMap<String, PublicVideoChat> chatsById;

    private PublicVideoChat currentChat;

    public PublicVideoChat getCurrentChat() {
        return currentChat;
    }

    public static PublicVideoChatController getInstance() {
        return instance;
    }

    private PublicVideoChatController() {
        chatsById = new HashMap<>();
    }

    /**
     * The chat is stored as given, null included, and chatId appears only in the log line; passing
     * null clears the current chat but does not unsubscribe.
     */
    public void setCurrentChat(String chatId, PublicVideoChat chat) {
        AppLogger.log(Log.INFO, "PublicVideoChatController", "setCurrentPublicChat "+chatId +(chat == null ?"  does not exist or closed":""));
        this.currentChat = chat;
    }

    public void notifyCurrentChat() {
        // Subscribes whatever currentChat holds at the moment of the call, which is null before
        // any chat is set or after reset.
        LiveChatCommunicationController.getInstance().subscribePublicChat(currentChat);
    }

    public void stopChatListening() {
        LiveChatCommunicationController.getInstance().unsubscribePublicChat();
    }

    private void clearCurrentChat() {
        this.currentChat = null;
    }


    public void reset(){
        // Stops listening and forgets the chat; any notifyCurrentChat call after this passes null
        // until another chat is set.
        stopChatListening();
        clearCurrentChat();
    }


    public com.google.firebase.firestore.Query queryChatList(boolean isLocked) {
        // A locked request asks for completed chats in descending order; otherwise it asks for
        // chats that are not completed, in ascending order.
        boolean ascending = !isLocked;
        ChatListQueryParams queryParams = new ChatListQueryParams.ChatListQueryParamsBuilder()
                .setIsAscending(ascending)
                .setCompleted(isLocked).build();
        return LiveChatCommunicationController.getInstance().queryPublicChats(queryParams);
    }

    public void openChat(PublicVideoChat chat, Context activity) {
        // The chat becomes current before the screen starts, so the screen can read it through
        // getCurrentChat.
        setCurrentChat(chat.getId(), chat);
        ScrPublicVideoChatConversation.start(activity, chat.getId());
    }

    /**
     * Active chats show the time elapsed since their start (sts), for example a start 90,000 ms
     * ago passes 90,000 to formatDurationWithHours; upcoming chats show the time left until their
     * start, and locked chats show their end (ets) as a date. An upcoming chat whose start has
     * already passed, or a chat in none of the three states, gets an empty label.
     */
    public String getChatTimeLabel(Context context, PublicVideoChat chat) {
        String timeLabel = "";
        if(chat.isActiveChat()){
            long elapsedTime = System.currentTimeMillis() - chat.getSts();
            timeLabel = TimeFormatter.formatDurationWithHours(elapsedTime, false);
        }else if(chat.isUpcomingChat()) {
            if(chat.getSts() > System.currentTimeMillis()) {
                long remainingTime = chat.getSts() - System.currentTimeMillis();
                timeLabel = TimeFormatter.formatDurationWithHours(remainingTime, false);
            }
        }else if(chat.isLockedChat()){
            timeLabel = TimeFormatter.formatMillis("MMM dd, yyyy", chat.getEts());
        }
        return timeLabel;
    }

    public String getChatStatusLabel(Context context, int status) {
        // status 1 = active, 3 = locked, anything else = upcoming
        int resId = R.string.lbl_pvc_chat_item_status_upcoming;
        if(status == 1) {
            resId = R.string.lbl_pvc_chat_item_status_active;
        }else if(status == 3){
            resId = R.string.lbl_pvc_chat_item_status_locked;
        }
        return context.getString(resId);
    }

    public static boolean isPublicChatsActive() {
        // The key ends with the current user name, so each user has a separate flag, and it reads
        // false until setPublicChatsActive has stored a value for that user.
        final String KEY_PUBLIC_CHAT_STATUS = "IS_PUBLIC_VIDEO_CHATS_ACTIVE"+ UserSession.getInstance().getUserName();
        return SettingsManager.getInstance().getBoolean(KEY_PUBLIC_CHAT_STATUS, false);
    }

    public static void setPublicChatsActive(boolean isActive) {
        final String KEY_PUBLIC_CHAT_STATUS = "IS_PUBLIC_VIDEO_CHATS_ACTIVE"+ UserSession.getInstance().getUserName();
        SettingsManager.getInstance().putBoolean(KEY_PUBLIC_CHAT_STATUS, isActive);
    }


}
