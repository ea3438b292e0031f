package com.dordavia.sling.model;

/**
 * One edit of a chat message: ChatConversation.ACTION_STRIKETHROUGH with a Conversation.Word, or
 * ChatConversation.ACTION_DICTIONARY with a Conversation.Translation.
 */
public class ConversationUpdateAction {
    private String action;
    private Object value;

    public ConversationUpdateAction(String action, Object value) {
        this.action = action;
        this.value = value;
    }

    public String getAction() {
        return action;
    }

    public Object getValue() {
        return value;
    }
}
