/*
 * Builds outgoing live-chat messages of three kinds, text, action and media, and edits existing
 * messages in place. Each create method first runs applyDefaults, which sets fixed sender and
 * status codes and the current time, then sets its own fields. When append is true, text and
 * action messages go to LiveChatController.createConversationMessage and media messages go to
 * uploadMediaMessage, with the upload flag passed through. The message is returned whether or not
 * it was appended. The update methods only change fields on the given object and do not call the
 * controller.
 */
package com.dordavia.sling.storage.chat;

import android.content.Context;

import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.LiveChatConversation;
import com.dordavia.sling.util.StringUtils;

public class LiveChatConversationFactory {

    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to obtain it.
     */
    private static final LiveChatConversationFactory INSTANCE = new LiveChatConversationFactory();

    private LiveChatConversationFactory() {

    }

    public static LiveChatConversationFactory getInstance() {
        return INSTANCE;
    }

    private void applyDefaults(LiveChatConversation conversation) {
        conversation.setChatFrom(1);
        conversation.setCorrectIncorrectStatus(3);
        // Creation time is taken here, so it reflects when the factory built the message, not when
        // it was uploaded.
        conversation.setCreationTS(System.currentTimeMillis());
    }

    public LiveChatConversation createTextMessage(boolean upload, String text, boolean append) {
        LiveChatConversation message = new LiveChatConversation();

        applyDefaults(message);

        message.setText(text);
        message.setType(1);

        if(append) {
            LiveChatController.getInstance().createConversationMessage(upload, message);
        }

        return message;
    }

    public LiveChatConversation createActionMessage(boolean upload, Context context, String text, int actionType, boolean append) {
        LiveChatConversation message = new LiveChatConversation();

        applyDefaults(message);

        message.setText(text);
        message.setType(8);
        message.setAction(actionType);
        // Label and value are looked up from the action type; for types other than 1 and 2 both
        // come back null.
        message.setActnLbl(getActionLabel(context, actionType));
        message.setActnVal(getActionValue(context, actionType));

        if(append) {
            LiveChatController.getInstance().createConversationMessage(upload, message);
        }

        return message;
    }

    /**
     * Returns a localized string only for action types 1 and 2; any other type returns null.
     */
    private String getActionLabel(Context context, int actionType) {
        String r = null;

        switch (actionType) {
            case 1:
                r = context.getString(R.string.lbl_live_chat_action_lbl_req_review);
                break;
            case 2:
                r = context.getString(R.string.lbl_live_chat_action_lbl_req_payment);
                break;
        }

        return r;
    }

    /**
     * Both known action types give an empty string, and any other type gives null.
     */
    private String getActionValue(Context context, int actionType) {
        String r = null;

        switch (actionType) {
            case 1:
                r = "";
                break;
            case 2:
                r = "";
                break;
        }

        return r;
    }

    public LiveChatConversation createMediaMessage(boolean upload, String filePath, long mediaDuration, String text, int mediaType, boolean append) {
        LiveChatConversation message = new LiveChatConversation();

        applyDefaults(message);

        message.setText(text);
        message.setType(mediaType);
        message.setMediaPath(filePath);
        // -1 means no duration was supplied, so the message keeps its default duration instead.
        if(mediaDuration != -1) message.setDuration(mediaDuration);
        message.setMediaStatus(2);

        if(append) {
            LiveChatController.getInstance().uploadMediaMessage(upload, message);
        }

        return message;
    }

    public void applyCorrection(LiveChatConversation conversation
			, String correctedText) {

        // The current session's email is recorded only when it is not blank; otherwise any cbu
        // already on the message is kept, while correctedText is always overwritten.
        String cbu = UserSession.getInstance().getEmail();
        if(StringUtils.isNotBlank(cbu)) {
            conversation.setCbu(cbu);
        }
        conversation.setCorrectedText(correctedText);
    }

    public void markEdited(LiveChatConversation conversation, String text) {

        conversation.setEdited(true);
        conversation.setText(text);
    }

    public void updateWordCorrectionDisabled(LiveChatConversation conversation
			, boolean status) {

        conversation.setWordCorrectionDisabled(status);
    }

    public void updatePraised(LiveChatConversation conversation
			, boolean status) {

        // Stored as an int: true becomes 1 and false becomes 0.
        conversation.setPraised(status ? 1 : 0);
    }

    public void updateCorrectIncorrectStatus(LiveChatConversation conversation
			, int status) {

        conversation.setCorrectIncorrectStatus(status);
    }
}
