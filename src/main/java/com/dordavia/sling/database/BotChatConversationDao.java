/*
 * Writes and reads the bubbles of one bot script run as rows of bot_chat_conversation on the
 * shared database. Saving looks up the script's session id through BotCompletionStore, then
 * deletes that session's rows and inserts the new ones inside one transaction. Reading takes the
 * session id directly, orders rows by _uniqueRowId and rebuilds each bubble with
 * BotChatConversation(Cursor), so these column names must match what that constructor reads.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.model.BotChatConversation;
import com.dordavia.sling.model.UserBotScript;

import java.util.ArrayList;

/**
 * The bubbles of a bot script run in bot_chat_conversation, keyed by the script's session id.
 * Enum values are stored as their ordinals, which are the codes BotChatConversation(Cursor) reads.
 */
public class BotChatConversationDao extends BaseDao {

    public BotChatConversationDao() {
        super();
    }

    private static ContentValues toContentValues(BotChatConversation conversation, long sessionId) {
        ContentValues values = new ContentValues();
        values.put("id", conversation.getId());
        values.put("text", conversation.getText());
        values.put("bubbleFrom", conversation.getFrom());
        values.put("fileId", conversation.getFileId());
        values.put("sessionId", sessionId);
        values.put("timeStamp", conversation.getTimeStamp());
        // A null enum leaves the column out of the row instead of storing an ordinal. Reordering
        // the enum's constants would change what codes already stored mean.
        if (conversation.getResponseType() != null) {
            values.put("responseType", conversation.getResponseType().ordinal());
        }
        values.put("score", conversation.getScore());
        values.put("mediaUrl", conversation.getMediaUrl());
        values.put("nextBubbleId", conversation.getNextBotChatConversationId());
        values.put("nextFileName", conversation.getNextFileName());
        if (conversation.getAnswerType() != null) {
            values.put("answerType", conversation.getAnswerType().ordinal());
        }
        // Booleans are stored as 1 for true and 0 for false.
        values.put("isEntryPointForNewBot", conversation.isEntryPointForNewBot() ? 1 : 0);
        values.put("isEntryPointForNewTest", conversation.isEntryPointForNewTest() ? 1 : 0);
        if (conversation.getMediaDownloadState() != null) {
            values.put("audioDownloadState", conversation.getMediaDownloadState().ordinal());
        }
        values.put("tag", conversation.getTag());
        values.put("thumbnail", conversation.getThumbnail());
        values.put("youtubeID", conversation.getYoutubeID());
        return values;
    }

    /**
     * Replaces the script's stored bubbles with the given list, in its order.
     */
    public void saveConversations(ArrayList<BotChatConversation> conversations, UserBotScript script) {
        // A script with no row gives -1 here, and the bubbles are then deleted and saved under
        // session id -1.
        long sessionId = BotCompletionStore.getInstance().getSessionId(script);
        // The delete and all the inserts are grouped between one beginTransaction and
        // commitTransaction pair on the shared database.
        database.beginTransaction();
        try {
            // Clearing first makes the save a replace, so bubbles missing from the new list do not
            // remain from an earlier save.
            database.deleteRows("bot_chat_conversation", "sessionId=?", new String[]{String.valueOf(sessionId)});
            for (BotChatConversation conversation : conversations) {
                database.insert2("bot_chat_conversation", null, toContentValues(conversation, sessionId));
            }
        } finally {
            database.commitTransaction();
        }
    }

    public void deleteConversations(UserBotScript script) {
        long sessionId = BotCompletionStore.getInstance().getSessionId(script);
        database.deleteRows("bot_chat_conversation", "sessionId=?", new String[]{String.valueOf(sessionId)});
    }

    /**
     * In the order they were saved; empty when none are stored.
     */
    public ArrayList<BotChatConversation> getConversations(long sessionId) {
        ArrayList<BotChatConversation> conversations = new ArrayList<>();
        // Sorting on _uniqueRowId keeps the rows in their stored order. A null cursor falls
        // through to an empty list.
        Cursor cursor = database.query2(false, "bot_chat_conversation", null, "sessionId=?",
                new String[]{String.valueOf(sessionId)}, null, null, "_uniqueRowId", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                conversations.add(new BotChatConversation(cursor));
            }
            // Closed once every row has been read.
            cursor.close();
        }
        return conversations;
    }
}
