package com.dordavia.sling.ui.utils;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.ChatController;
import com.dordavia.sling.database.ChatConversationManager;
import com.dordavia.sling.model.ChatConversation;
import com.dordavia.sling.model.ChatConversationAction;
import com.dordavia.sling.model.Conversation;
import com.dordavia.sling.model.ConversationUpdateAction;
import com.dordavia.sling.model.SelectedTextIndices;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.ui.ServiceInvoker;

/**
 * Builds the commands and messages of a chat session and hands them to ChatController, which
 * stores them and sends them to the other side.
 */
public class ChatActionFactory {

    private static final ChatActionFactory instance = new ChatActionFactory();

    private ChatActionFactory() {
    }

    public static ChatActionFactory getInstance() {
        return instance;
    }

    /**
     * This side of the session: the student in the learner app, the tutor in the tutor app.
     */
    public static String getFromId(Session session) {
        return UtterApp.isDefaultUserType ? session.getStudentId() : session.getTutorId();
    }

    /**
     * The other side of the session.
     */
    public static String getToId(Session session) {
        return UtterApp.isDefaultUserType ? session.getTutorId() : session.getStudentId();
    }

    public ChatConversationAction buildAction(long sessionId, int action, String fromId, String toId) {
        ChatConversationAction conversationAction = new ChatConversationAction();
        conversationAction.setSessionId(sessionId);
        conversationAction.setAction(action);
        conversationAction.setFromId(fromId);
        conversationAction.setToId(toId);
        conversationAction.setTimestamp(System.currentTimeMillis());
        return conversationAction;
    }

    /**
     * Applies the action on this side only, which adds its row to the conversation.
     */
    public void addAction(long sessionId, int action, String fromId, String toId) {
        ChatController.getInstance().applyAction(buildAction(sessionId, action, fromId, toId));
    }

    /**
     * Applies the action here and sends it to toId.
     */
    public void sendCommand(long sessionId, int action, String fromId, String toId) {
        ChatController.getInstance().sendAction(buildAction(sessionId, action, fromId, toId));
    }

    /**
     * A text row, of type 6 when it is feedback. A local row is only stored here, as a message
     * from the other side; otherwise it is this side's message and is sent.
     */
    public void addTextMessage(long sessionId, String text, boolean local, boolean feedback, String fromId, String toId) {
        ChatConversation conversation = buildConversation(sessionId, feedback ? 6 : 1, !local, fromId, toId);
        conversation.setText(text);
        if (local) {
            // Feedback of an earlier session, shown only: not among this session's feedback to post
            conversation.setCorrectIncorrectStatus(0);
            conversation.setMsgId(ChatConversationManager.getInstance().saveConversation(conversation, true));
            ServiceInvoker.invokeService(8, 25, null);
        } else {
            ChatController.getInstance().sendConversation(conversation, true);
        }
    }

    /**
     * Stores a media message (2 audio, 3 image, 4 video) with its caption and uploads the file.
     * The finished upload tells the other side.
     */
    public void sendMedia(long sessionId, String path, String caption, int type, String fromId, String toId) {
        ChatConversation conversation = buildConversation(sessionId, type, true, fromId, toId);
        conversation.setMediaPath(path);
        conversation.setText(caption);
        ChatController.getInstance().sendConversation(conversation, true);
    }

    /**
     * Strikes out start..end of the other side's message and puts the right word after it, then
     * sends the message again under its msgId, as a correction of it.
     */
    public void sendCorrection(ChatConversation conversation, int start, int end, String correct, String fromId, String toId) {
        String text = conversation.getText();
        Conversation.Word word = new Conversation.Word(new SelectedTextIndices(start, end),
                new SelectedTextIndices(end + 1, end + 1 + correct.length()));
        conversation.setUpdateAction(new ConversationUpdateAction(ChatConversation.ACTION_STRIKETHROUGH, word), correct.length() + 1);
        conversation.setText(text.substring(0, end) + " " + correct + text.substring(end));
        conversation.setStatus(0);
        conversation.setFromId(fromId);
        conversation.setToId(toId);
        ChatController.getInstance().sendConversation(conversation, false);
    }

    /**
     * chatFrom is 1 for the learner's and 2 for the tutor's messages, as ChatBubble reads it.
     */
    private ChatConversation buildConversation(long sessionId, int type, boolean mine, String fromId, String toId) {
        boolean fromLearner = mine == UtterApp.isDefaultUserType;
        ChatConversation conversation = new ChatConversation();
        conversation.setSessionId(sessionId);
        conversation.setTimestamp(System.currentTimeMillis());
        conversation.setType(type);
        conversation.setChatFrom(fromLearner ? 1 : 2);
        conversation.setFromId(fromId);
        conversation.setToId(toId);
        conversation.setStatus(0);
        conversation.setCorrectIncorrectStatus(3);
        return conversation;
    }
}
