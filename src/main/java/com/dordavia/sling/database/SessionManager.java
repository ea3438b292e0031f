package com.dordavia.sling.database;

import com.dordavia.sling.model.ChatConversationAction;

/**
 * The store of the session's chat actions. An action is persisted through the conversation row
 * that shows it, so saving it answers that row's msgId (-1 for actions that are not shown).
 */
public class SessionManager {
    private static final SessionManager instance = new SessionManager();

    public static SessionManager getInstance() {
        return instance;
    }

    public long saveAction(ChatConversationAction action, boolean local) {
        return action.getMsgId();
    }
}
