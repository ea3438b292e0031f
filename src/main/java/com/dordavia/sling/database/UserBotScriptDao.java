/*
 * Tracks a user's progress through bot scripts in the user_bot_script table, looking up a row by
 * its userName and scriptName pair. saveScript creates the table if it is missing before writing,
 * so the other methods, which only query or change rows, rely on it having run on a fresh
 * database. A sessionId is generated once per pair, when its row is first inserted, and later
 * updates keep it. markStarted writes progress status 1 and markCompleted writes 3. deleteScript
 * clears the script's conversations through BotChatManager before removing its row.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.model.UserBotScript;
import com.dordavia.sling.util.StringUtils;

public class UserBotScriptDao extends BaseDao {

    /**
     * When getSessionId finds no row for the pair, it inserts one with a new sessionId and the
     * current clock time as botStartedTimeStamp. Otherwise it updates the matching rows and leaves
     * their sessionId and start time untouched. resetsCount is never written here.
     */
    public void saveScript(UserBotScript script) {

        String sql = "CREATE TABLE IF NOT EXISTS user_bot_script" +
                " ( _id integer primary key autoincrement " +
                " , sessionId INTEGER " +
                " , userName TEXT " +
                " , scriptName TEXT " +
                " , topicId INTEGER " +
                " , progressStatus INTEGER " +
                " , botStartedTimeStamp INTEGER " +
                " , botCompletionTimeStamp INTEGER " +
                " , resetsCount INTEGER " +
                " , resumableBubbles TEXT " +
                " , filesDownloaded TEXT );";

        this.database.execSQL(sql);
        ContentValues values = new ContentValues();
        values.put("userName", script.getUsername());
        values.put("scriptName", script.getScriptName());
        values.put("topicId", script.getTopicId());
        values.put("progressStatus", script.getProgressStatus());
        values.put("botCompletionTimeStamp", script.getBotCompletionTimeStamp());
        values.put("resumableBubbles", script.getResumableBubbles());
        values.put("filesDownloaded", script.getFilesDownloaded());

        long sessionId = getSessionId(script);
        if (sessionId == -1) {
            sessionId = StringUtils.generateId();
            values.put("sessionId", sessionId);
            values.put("botStartedTimeStamp", System.currentTimeMillis());
            database.insert("user_bot_script", null, values);
        } else {
            String whereClause = "userName=? and scriptName=? ";
            String[] whereArgs = new String[]{script.getUsername(), script.getScriptName()};
            database.update("user_bot_script", values, whereClause, whereArgs);
        }
    }

    /**
     * Returns the sessionId of the first row for the pair, or -1 when none exists; callers use -1
     * to decide between insert and update.
     */
    public long getSessionId(UserBotScript script) {
        long sessionId = -1;
        String whereClause = "userName=? and scriptName=? ";

        String[] columns = new String[]{"sessionId"};
        String[] whereArgs = new String[]{script.getUsername(), script.getScriptName()};
        Cursor cursor = database.query(true, "user_bot_script", columns, whereClause, whereArgs, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                sessionId = cursor.getLong(cursor.getColumnIndex("sessionId"));
            }
            cursor.close();
        }
        return sessionId;
    }

    /**
     * Builds the script from the first matching row through UserBotScript's cursor constructor, or
     * returns null.
     */
    public UserBotScript getScript(String userName, String scriptName) {
        String whereClause = "userName=? and scriptName=? ";
        String[] whereArgs = new String[]{userName, scriptName};

        Cursor cursor = database.query(true, "user_bot_script", null, whereClause, whereArgs, null, null, null, null);
        UserBotScript script = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                script = new UserBotScript(cursor);
            }
            cursor.close();
        }
        return script;
    }

    /**
     * Only updates, so a pair with no stored row stays absent; the progress status is always set
     * to 3.
     */
    public void markCompleted(UserBotScript script) {
        String whereClause = "userName=? and scriptName=? ";
        String[] whereArgs = new String[]{script.getUsername(), script.getScriptName()};

        ContentValues values = new ContentValues();
        values.put("userName", script.getUsername());
        values.put("scriptName", script.getScriptName());
        values.put("topicId", script.getTopicId());
        values.put("progressStatus", 3);
        values.put("botCompletionTimeStamp", script.getBotCompletionTimeStamp());
        values.put("resumableBubbles", script.getResumableBubbles());
        database.update("user_bot_script", values, whereClause, whereArgs);
    }

    /**
     * Conversations are removed first, then the script rows for the pair.
     */
    public void deleteScript(UserBotScript script) {
        BotChatManager.getInstance().deleteConversations(script);
        String whereClause = "userName=? and scriptName=? ";
        String[] whereArgs = new String[]{script.getUsername(), script.getScriptName()};
        database.delete("user_bot_script", whereClause, whereArgs);
    }

    /**
     * Sets progress status 1 and inserts with a new sessionId when the pair has no row. Unlike
     * saveScript, the start time comes from the script object, not the clock.
     */
    public void markStarted(UserBotScript script) {
        String whereClause = "userName=? and scriptName=? ";
        String[] whereArgs = new String[]{script.getUsername(), script.getScriptName()};

        ContentValues values = new ContentValues();
        values.put("userName", script.getUsername());
        values.put("scriptName", script.getScriptName());
        values.put("topicId", script.getTopicId());
        values.put("progressStatus", 1);
        values.put("botStartedTimeStamp", script.getBotStartedTimeStamp());
        values.put("resumableBubbles", script.getResumableBubbles());
        long sessionId = getSessionId(script);
        if (sessionId == -1) {
            sessionId = StringUtils.generateId();
            values.put("sessionId", sessionId);
            database.insert("user_bot_script", null, values);
        } else {
            database.update("user_bot_script", values, whereClause, whereArgs);
        }
    }

    /**
     * True when the user has any script row whose topicId differs from the given one.
     */
    public boolean hasOtherTopicScripts(String userName, int topicId) {
        String whereClause = "userName=? and " + "topicId" + "!=? ";
        String[] whereArgs = new String[]{userName, topicId + ""};

        Cursor cursor = database.query(false, "user_bot_script", null, whereClause, whereArgs, null, null, null, null);
        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            return count > 0;

        }
        return false;
    }

    /**
     * Counts the user's scripts outside the given topic whose botStartedTimeStamp is not 0; rows
     * with a NULL timestamp are not counted either, since a comparison with NULL is never true in
     * SQL.
     */
    public int countStartedScripts(String userName, int topicId) {
        String whereClause = "userName=? and " + "topicId" + "!=? and " +
                "botStartedTimeStamp" + "!=?";
        String[] whereArgs = new String[]{userName, topicId + "", 0 + ""};

        Cursor cursor = database.query(false, "user_bot_script", null, whereClause, whereArgs, null, null, null, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();

        }
        return count;
    }

    /**
     * Same filter as countStartedScripts but on botCompletionTimeStamp, so only scripts with a
     * recorded completion time outside the topic are counted.
     */
    public int countCompletedScripts(String userName, int topicId) {
        String whereClause = "userName=? and " + "topicId" + "!=? and " +
                "botCompletionTimeStamp" + "!=?";
        String[] whereArgs = new String[]{userName, topicId + "", 0 + ""};

        Cursor cursor = database.query(false, "user_bot_script", null, whereClause, whereArgs, null, null, null, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();

        }
        return count;
    }
}
