/*
 * Single shared entry point for saving, deleting and loading bot chat conversations tied to a user
 * bot script, with all storage handed to one conversation DAO.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.BotChatConversation;
import com.dordavia.sling.model.UserBotScript;

import java.util.ArrayList;

public class BotChatManager
{
    private static final BotChatManager instance = new BotChatManager();
    private BotChatConversationDao conversationDao = new BotChatConversationDao();

    private BotChatManager()
    {

    }
    public static BotChatManager getInstance()
    {
        return instance;
    }

    public void saveConversations(ArrayList<BotChatConversation> conversations, UserBotScript script)
    {
        conversationDao.saveConversations(conversations, script);
    }

    public void deleteConversations(UserBotScript script)
    {
        conversationDao.deleteConversations(script);
    }

    public ArrayList<BotChatConversation> getConversations(UserBotScript script)
    {
        // Reads are keyed by a completion id looked up from the script, not by the script itself
        // as save and delete are.
        long completionId = BotCompletionStore.getInstance().getCompletionId(script);

        return conversationDao.getConversations(completionId);
    }
}
