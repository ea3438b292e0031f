/*
 * Reads and writes rows of the session table and the chat_conversation table through the database
 * handle inherited from BaseDao. Each read runs a query, maps rows by column name with toSession
 * or toConversation, and closes the cursor before returning. UtterApp.isDefaultUserType steers two
 * things: which id column getSessionsByUser filters on, and the entryFrom value stamped on every
 * saved session and message. A message row is found by its session_id and msg_id pair.
 * saveConversation with isNew assigns a fresh msg_id after the row is written, and the update and
 * lookup methods then locate the row by that pair.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.model.ChatConversation;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;

public class SessionDao extends BaseDao {

    private static final String TAG = "am";

    /**
     * Returns the sessions where the user is the student when UtterApp.isDefaultUserType is true,
     * and the tutor otherwise, with the newest start time first. It returns null rather than an
     * empty list when nothing matches or the cursor is null, so callers must check for null.
     */
    public ArrayList<Session> getSessionsByUser(String username) {
        ArrayList<Session> sessions = new ArrayList<>();
        String sql = "select session.*" +
                " from session " +
                (UtterApp.isDefaultUserType ? "where session.student_id = ?" :
                        "where session.tutor_id = ?") +
                " ";
        sql = sql + "Order by session.sessionStartTime DESC;";
        // The username is bound as a parameter; a null username becomes the text "null" through
        // String.valueOf and matches only that literal.
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(username)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Session session = toSession(cursor);
                    sessions.add(session);
                } while (cursor.moveToNext());
                cursor.close();
                return sessions;
            } else {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The id is inlined into the SQL; only the first matching row is mapped, and null comes back
     * when there is none.
     */
    public Session getSessionById(long sessionId) {
        Session session = null;

        String sql = "select session.* " +
                " from session " +
                "where session.session_id = " + sessionId + " ;";
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                session = toSession(cursor);
                cursor.close();
            } else {
                cursor.close();
            }
        }
        return session;
    }

    /**
     * Only a result of -1 counts as failure, so deleting an id with no rows still returns true.
     */
    public boolean deleteSession(long sessionId) {
        String whereClause = "session_id=?";
        String[] whereArgs = {String.valueOf(sessionId)};
        long delete = this.database.delete("session", whereClause, whereArgs);
        return delete != -1;
    }

    /**
     * Arguments must stay in the order the Session constructor expects. isActive is read as text
     * and parsed, so only the string "true" (in any case) becomes true, which matches the text
     * saveSession writes.
     */
    private Session toSession(Cursor cursor) {
        return new Session(
                cursor.getInt(cursor.getColumnIndex("_id"))
                , cursor.getLong(cursor.getColumnIndex("session_id"))
                , cursor.getString(cursor.getColumnIndex("name"))
                , cursor.getFloat(cursor.getColumnIndex("ratingForSession"))
                , cursor.getInt(cursor.getColumnIndex("ratingByTutor"))
                , cursor.getInt(cursor.getColumnIndex("ratingByStudent"))
                , cursor.getLong(cursor.getColumnIndex("sessionStartTime"))
                , cursor.getLong(cursor.getColumnIndex("sessionEndTime"))
                , cursor.getString(cursor.getColumnIndex("tutor_id"))
                , cursor.getString(cursor.getColumnIndex("student_id"))
                , cursor.getString(cursor.getColumnIndex("trendName"))
                , cursor.getString(cursor.getColumnIndex("tutorName"))
                , cursor.getString(cursor.getColumnIndex("studentName"))
                , Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isActive")))
                , cursor.getInt(cursor.getColumnIndex("trendId"))

        );
    }

    /**
     * Written with replace, so a row that conflicts on a unique column is replaced instead of
     * duplicated. _id is sent only when positive; otherwise the database assigns one. Returns
     * whatever replace reports, with -1 meaning failure.
     */
    public long saveSession(Session session) {
        ContentValues values = new ContentValues();
        if (session.getId() > 0) {
            values.put("_id", session.getId());
        }
        values.put("session_id", session.getSessionId());
        values.put("name", session.getName());
        values.put("ratingForSession", session.getRatingForSession());
        values.put("ratingByTutor", session.getRatingByTutor());
        values.put("ratingByStudent", session.getRatingByStudent());
        values.put("sessionStartTime", session.getSessionStartTime());
        values.put("sessionEndTime", session.getSessionEndTime());
        values.put("tutor_id", session.getTutorId());
        values.put("student_id", session.getStudentId());
        values.put("tutorName", session.getTutorName());
        values.put("studentName", session.getStudentName());
        values.put("trendName", session.getTrendName());
        // Stored as the text "true" or "false" because toSession parses it with
        // Boolean.parseBoolean and deactivateActiveSessions selects rows with isActive='true'.
        values.put("isActive", session.isActive() ? "true" : "false");

        // Records which user type was in effect when the row was saved.
        values.put("entryFrom", UtterApp.isDefaultUserType);
        values.put("trendId", session.getTrendId());
        return this.database.replace("session", null, values);
    }

    /**
     * Sets every active session to inactive and returns the ids of the sessions that were updated
     *
     * @return session ids of the previously active sessions
     */
    public ArrayList<Long> deactivateActiveSessions() {
        ArrayList<Long> activeSessions = new ArrayList<>();
        ContentValues values = new ContentValues();
        values.put("isActive", false);

        // Distinct _id and session_id pairs of rows whose isActive text equals 'true', the form
        // saveSession writes.
        Cursor cursor = this.database.query(true, "session",
                new String[]{"_id", "session_id"},
                "isActive='true'", null, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                do {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    long sessionId = cursor.getLong(cursor.getColumnIndex("session_id"));
                    // Each row is updated by its own _id, and its session id is collected only
                    // when the result is not -1. For example, two active rows with session ids 10
                    // and 11 that both update give [10, 11].
                    long result = this.database.update("session", null, values, "_id=" + id);
                    if (result != -1)
                        activeSessions.add(sessionId);
                } while (cursor.moveToNext());
                cursor.close();
                return activeSessions;
            } else {
                cursor.close();
            }
        }
        // Unlike the other list readers, this returns an empty list rather than null when no
        // session is active.
        return activeSessions;
    }

    /**
     * Returns every message of the session in the order the query yields them, or null when there
     * are none, as getSessionsByUser does.
     */
    public ArrayList<ChatConversation> getConversationsForSession(long sessionId) {
        ArrayList<ChatConversation> conversations = new ArrayList<>();

        String sql = "select *" +
                "" +
                " from chat_conversation" +
                " where  chat_conversation.session_id=" + sessionId +
                " ;";
        Cursor cursor = this.database.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ChatConversation chatConversation = toConversation(cursor);
                    conversations.add(chatConversation);
                } while (cursor.moveToNext());
                cursor.close();
                return conversations;
            } else {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Stores the message with replace. When isNew is false, it returns the msg_id the object
     * already carries. When isNew is true, it generates an id with StringUtils.generateId, writes
     * it onto the row just stored (located by the id that replace returned), and returns it. The
     * new id is not set on the passed object, so callers must keep the return value.
     */
    public long saveConversation(ChatConversation conversation, boolean isNew) {
        ContentValues values = toContentValues(conversation);
        long id = this.database.replace("chat_conversation", null, values);
        if (!isNew)
            return conversation.getMsgId();
        else {
            values = new ContentValues();
            long msgId = StringUtils.generateId();
            values.put("msg_id", msgId);
            this.database.update("chat_conversation", null, values, "_id=" + id);
            return msgId;
        }
    }

    /**
     * Overwrites every column that toContentValues builds on the rows matching the session and
     * msg_id pair; returns the update result.
     */
    public long updateConversation(ChatConversation conversation, long sessionId, long msgId) {
        ContentValues values = toContentValues(conversation);
        String whereClause = "session_id=" +
                sessionId + " AND " + "msg_id=" + msgId;
        return this.database.update("chat_conversation", null, values, whereClause);
    }

    /**
     * Touches only the text, action string and correctness status columns, leaving the other
     * columns of the matched rows unchanged.
     */
    public long updateConversationStatus(String text,String actionString, int status, long sessionId, long msgId) {
        ContentValues values = new ContentValues();
        values.put("updateActionString", actionString);
        values.put("correctIncorrectStatus", status);
        values.put("chat_text",text);
        String whereClause = "session_id=" + sessionId + " AND "
                + "msg_id=" + msgId;
        return this.database.update("chat_conversation", null, values, whereClause);
    }

    /**
     * Builds the column set shared by saveConversation and updateConversation. _id is left out
     * when not positive, and mediaPath is sent only when non-empty, so an update carrying an empty
     * path keeps the stored path.
     */
    private ContentValues toContentValues(ChatConversation conversation) {
        ContentValues values = new ContentValues();
        if (conversation.getId() > 0)
            values.put("_id", conversation.getId());
        values.put("session_id", conversation.getSessionId());
        values.put("timestamp", conversation.getTimestamp());
        values.put("chatFrom", conversation.getChatFrom());
        values.put("fromId", conversation.getFromId());
        values.put("toId", conversation.getToId());
        values.put("type", conversation.getType());
        values.put("updateActionString", conversation.getUpdateActionString());
        values.put("msg_id", conversation.getMsgId());
        values.put("chat_text", conversation.getText());
        String mediaPath = conversation.getMediaPath();
        if (!StringUtils.isNullOrEmpty(mediaPath))
            values.put("mediaPath", mediaPath);


        values.put("correctIncorrectStatus", conversation.getCorrectIncorrectStatus());

        values.put("entryFrom", UtterApp.isDefaultUserType);
        values.put("mediaResourceId", conversation.getMediaResourceId());
        values.put("mediaResourcePath", conversation.getMediaResourcePath());
        values.put("mediaStatus", conversation.getMediaStatus());
        values.put("status", conversation.getStatus());
        return values;
    }

    /**
     * Hands the open cursor to the caller, who must close it and can map its rows with
     * toConversation.
     */
    public Cursor getConversationCursor(long sessionId) {
        String sql = "select *" +
                "" +
                " from chat_conversation" +
                " where  chat_conversation.session_id=" + sessionId +
                " ;";

        Cursor cursor = database.rawQuery(sql, null);
        if (cursor != null)
            return cursor;
        return null;
    }

    /**
     * Public so holders of getConversationCursor can map rows; the argument order must match the
     * ChatConversation constructor.
     */
    public ChatConversation toConversation(Cursor cursor) {
        return new ChatConversation(
                cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getLong(cursor.getColumnIndex("session_id")),
                cursor.getLong(cursor.getColumnIndex("timestamp")),
                cursor.getLong(cursor.getColumnIndex("msg_id")),
                cursor.getInt(cursor.getColumnIndex("chatFrom")),
                cursor.getString(cursor.getColumnIndex("fromId")),
                cursor.getString(cursor.getColumnIndex("toId")),
                cursor.getInt(cursor.getColumnIndex("type")),
                cursor.getInt(cursor.getColumnIndex("correctIncorrectStatus")),
                cursor.getString(cursor.getColumnIndex("updateActionString")),
                cursor.getString(cursor.getColumnIndex("chat_text")), /*text*/
                cursor.getString(cursor.getColumnIndex("mediaPath")),
                cursor.getLong(cursor.getColumnIndex("mediaResourceId")),
                cursor.getString(cursor.getColumnIndex("mediaResourcePath")),
                cursor.getInt(cursor.getColumnIndex("status")),
                cursor.getInt(cursor.getColumnIndex("mediaStatus"))
        );
    }


    /**
     * Maps the first row matching the session and msg_id pair, or returns null.
     */
    public ChatConversation getConversation(long sessionId, long msgId) {
        ChatConversation conversation = null;
        String whereClause = "session_id=" +
                sessionId + " AND " + "msg_id=" + msgId;
        Cursor cursor = this.database.query(true, "chat_conversation", null, whereClause, null, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                conversation = toConversation(cursor);
                cursor.close();
            } else {
                cursor.close();
            }
        }
        return conversation;
    }

    /**
     * fieldName goes into the SQL as a column name and must name a chat_conversation column, while
     * fieldValue is bound as a parameter. Returns the first row that also has the given msg_id, or
     * null.
     */
    public ChatConversation getConversationByField(String fieldName, String fieldValue, long msgId) {
        ChatConversation conversation = null;
        String whereClause = fieldName + " = ?" +
                " AND " + "msg_id" + " = " + msgId;
        String[] whereArgs = {String.valueOf(fieldValue)};

        Cursor cursor = this.database.query(true, "chat_conversation", null, whereClause, whereArgs, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                conversation = toConversation(cursor);
                cursor.close();
            } else {
                cursor.close();
            }
        }
        return conversation;
    }
}
