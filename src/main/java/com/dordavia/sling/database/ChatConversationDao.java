/*
 * Reads per-session statistics and rows from the chat_conversation table: counts by message type
 * and by correctIncorrectStatus, word counts taken from chat text and from the JSON held in
 * updateActionString, and the total audio length of the session's media files. Every query runs on
 * the database handle fetched in the constructor and closes its cursor before returning.
 * readConversation turns the cursor's current row into a ChatConversation and is shared by the
 * list queries. countWords and sumAudioDurations also accept -1 to cover every session of the
 * current user, through a join with the session table.
 */
package com.dordavia.sling.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.dordavia.sling.database2.MasterDatabase;
import com.dordavia.sling.model.ChatConversation;
import com.dordavia.sling.model.Conversation;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeFormatter;
import com.dordavia.sling.util.UiUtils;
import com.framework.core.logging.AppLogger;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.util.ArrayList;

public class ChatConversationDao {

    /**
     * Set once in the constructor and used by every query below; being protected, it is also
     * reachable from subclasses and from other classes in this package.
     */
    protected MasterDatabase database;

    public ChatConversationDao() {
        database = MasterDatabase.getInstance();
    }

    /*
    count the messages of a session that have a message id and are not of type 5
     */
    public int countMessages(long sessionID) {
        int count = 0;
        // sessionID is a long, so the appended text is always a plain number; rows whose msg_id is
        // 0 are left out along with type 5.
        String selectQuery = "select count(_id) from chat_conversation where msg_id!=0 and type!=5 and session_id=" + sessionID;
        Cursor cursor = database.rawQuery(selectQuery, null);
        // COUNT always yields exactly one row, so the 0 default is returned only when rawQuery
        // gives a null cursor.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /*
    count of type 1 messages of a session
    */
    public int countTypeOne(long sessionID) {
        int count = 0;
        // Same pattern as countMessages, but with no msg_id condition, so rows whose msg_id is 0
        // are counted too.
        String selectQuery = "select count(_id) from chat_conversation where type=1 and session_id=" + sessionID;
        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }

        return count;
    }

    /*
    count of type 3 messages of a session
    */
    public int countTypeThree(long sessionID) {
        int count = 0;
        String selectQuery = "select count(_id) from chat_conversation where type =3 and session_id=" + sessionID;
        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }

        return count;
    }

    /**
     * Same counting pattern, for rows of type 4 in the session.
     */
    public int countTypeFour(long sessionID) {
        int count = 0;
        String selectQuery = "select count(_id) from chat_conversation where type =4 and session_id=" + sessionID;
        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }

        return count;
    }

    /*
   count of type 2 messages of a session
    */
    public int countTypeTwo(long sessionID) {
        int count = 0;
        String selectQuery = "select count(_id) from chat_conversation where type=2 and session_id=" + sessionID;
        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Counts rows whose correctIncorrectStatus is 1 or 4; countFixed covers only the 4s.
     */
    public int countPartiallyCorrected(long sessionID) {
        int count = 0;
        // The parentheses keep both OR terms under the session filter; without them AND binds
        // first, and status 1 rows from every session would be counted.
        String selectQuery = "select count(_id) from chat_conversation where (correctIncorrectStatus =1 or correctIncorrectStatus =4 ) and session_id="
                + sessionID;

        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Counts only status 2 rows; the result plus countPartiallyCorrected equals
     * countCorrectedOrIncorrect for the same session, since the status values do not overlap.
     */
    public int countIncorrect(long sessionID) {
        int count = 0;
        String selectQuery = "select count(_id) from chat_conversation where correctIncorrectStatus =2 and session_id=" + sessionID;

        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    public int countCorrectedOrIncorrect(long sessionID) {
        int count = 0;
        // Again the parentheses stop the OR terms from escaping the session_id condition.
        String selectQuery = "select count(_id) from chat_conversation where (correctIncorrectStatus =1 or correctIncorrectStatus =4 or correctIncorrectStatus =2) and session_id="
                + sessionID;

        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Sums the sizes of the word lists parsed from each row's updateActionString; for example, two
     * rows listing 3 and 2 words give 5.
     */
    public int countCorrectionWords(long sessionID) {

        int wordCount = 0;
        // A NULL updateActionString also fails the != comparison in SQL, so only non-empty strings
        // reach the parser.
        String selectQuery = "select updateActionString from chat_conversation where updateActionString!=\"\" and session_id=" + sessionID;
        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String data = cursor.getString(0);
                    Conversation conversation;
                    try {
                        conversation = JsonUtils.fromJson(data, Conversation.class);
                        // A parsed object with no sentence, or a sentence with no word list, adds
                        // nothing.
                        if (conversation.getSentence() != null && conversation.getSentence().getWords() != null) {
                            ArrayList<Conversation.Word> words = conversation.getSentence().getWords();
                            wordCount += words.size();
                        }
                    } catch (JsonSyntaxException e) {
                        AppLogger.log(Log.ERROR, "Exception while parsing string for word correction report" + e.getMessage());
                        // A row that fails to parse adds nothing; the remaining rows are still
                        // counted.
                        continue;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return wordCount;
    }

    /**
     * Status 4 alone, so this count never exceeds countPartiallyCorrected for the same session.
     */
    public int countFixed(long sessionID) {
        int count = 0;
        String selectQuery = "select count(_id) from chat_conversation where correctIncorrectStatus =4 and session_id=" + sessionID;

        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Reads the same rows as countCorrectionWords but adds the size of each sentence's translation
     * list instead of its word list.
     */
    public int countTranslationWords(long sessionID) {

        int wordCount = 0;
        String selectQuery = "select updateActionString from chat_conversation where updateActionString!=\"\" and session_id=" + sessionID;
        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String data = cursor.getString(0);
                    Conversation conversation;
                    try {
                        conversation = JsonUtils.fromJson(data, Conversation.class);
                        if (conversation.getSentence() != null && conversation.getSentence().getTranslation() != null) {
                            wordCount += conversation.getSentence().getTranslation().size();
                        }
                    } catch (JsonSyntaxException e) {
                        AppLogger.log(Log.ERROR, "Exception while parsing " + data + " for word correction report" + e.getMessage());
                        // In a do-while loop, continue jumps to the moveToNext test, so the cursor
                        // still advances past the bad row.
                        continue;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return wordCount;
    }

    /*
    get the chat text from the table and store it in an arraylist
     */
    public ArrayList<String> getChatTexts(long sessionID) {

        // Results follow cursor order; the list is empty when nothing matches or the cursor is
        // null, so callers never get null here.
        ArrayList<String> chatTexts = new ArrayList<String>();
        // The session id and the two constants are passed as bound selection arguments, so they
        // are compared as bound values rather than being spliced into the SQL.
        Cursor cursor = database.query2(false, "chat_conversation", new String[]{
                        "chat_text"},
                "session_id= ? and type = ? and correctIncorrectStatus = ?",
                new String[]{
                        sessionID + "",
                        "6",
                        "3"
                }, null,
                null, null
                , null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    chatTexts.add(cursor.getString(cursor
                            .getColumnIndex("chat_text")));
                } while (cursor.moveToNext());
                cursor.close();
            } else {
                cursor.close();
            }
        }
        return chatTexts;
    }

    /**
     * Gets the conversations by status.
     *
     * @param status the conversation status
     * @return the conversations, or null if there are none
     */
    public ArrayList<ChatConversation> getConversationsByStatus(long sessionId, int status, int chatFrom) {

        // Unlike getChatTexts, this method never returns an empty list.
        ArrayList<ChatConversation> conversations = new ArrayList<ChatConversation>();
        // A null column list selects every column, which readConversation needs because it reads
        // each field by name.
        Cursor cursor = database.query2(false, "chat_conversation",
                null,
                "status = ? and chatFrom= ? and session_id= ?",
                new String[]{
                        status + "",
                        chatFrom + "",
                        sessionId + ""
                },
                null,
                null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ChatConversation conversation = readConversation(cursor);
                    conversations.add(conversation);
                } while (cursor.moveToNext());
                cursor.close();
                return conversations;
            } else {
                cursor.close();
            }
        }

        // Both a null cursor and a query with no rows end here, so callers must check for null
        // before iterating.
        return null;
    }

    /**
     * Gets the conversations with the given status sent from chatFrom 2
     * that have an update action or a correction status other than 3.
     *
     * @return the conversations, or null if there are none
     */
    public ArrayList<ChatConversation> getPendingConversations(long sessionId, int status) {

        ArrayList<ChatConversation> conversations = new ArrayList<ChatConversation>();
        // NULL values fail both != tests in SQL, so a row passes only with a non-empty update
        // action or a non-null status other than 3; for example, a status 3 row with an empty
        // action is left out.
        Cursor cursor = database.query2(false, "chat_conversation",
                null,
                "status = ? and chatFrom= ? and session_id= ? and (updateActionString!=\"\" or correctIncorrectStatus !=3)",
                new String[]{
                        status + "",
                        "2",
                        sessionId + ""
                },
                null,
                null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ChatConversation conversation = readConversation(cursor);
                    conversations.add(conversation);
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
     * Adds up the audio length of the files named in mediaPath for chatFrom 2 rows; each file's
     * duration is converted with TimeFormatter.toSeconds before it is added, so rounding happens
     * per file rather than on the total.
     */
    public int sumAudioDurations(long sessionId) {
        int totalSeconds = 0;
        Cursor cursor;
        if (sessionId == -1) {

            // The user name is quoted by sqlEscapeString, and the join keeps only rows whose
            // session belongs to that user.
            String whereClause = " where session.student_id="
                    + DatabaseUtils.sqlEscapeString(String.valueOf(UserSession.getInstance().getUserName()))
                    + " AND session.session_id=chat_conversation.session_id AND chatFrom=2";

            String query =
                    "select chat_conversation.mediaPath from session, chat_conversation" + whereClause;

            // sessionId = -1 means select duration from all the sessions of the current user

            cursor = database.rawQuery(query, null);

        } else {
            cursor = database.query2(false, "chat_conversation",
                    new String[]{
                            "mediaPath"
                    },
                    "chatFrom= ? and session_id= ? ",
                    new String[]{
                            "2",
                            sessionId + ""
                    },
                    null,
                    null, null, null);
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // A fresh retriever is made for each row and released on every path, either in
                    // the catch block or after the audio check.
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    String filePath = cursor.getString(cursor.getColumnIndex("mediaPath"));

                    if (!StringUtils.isNullOrEmpty(filePath)) {
                        final File file = new File(filePath);
                        String hasAudio = null;
                        // setDataSource throws for a path that cannot be opened, and such a row
                        // then adds nothing.
                        try {
                            mediaMetadataRetriever.setDataSource(filePath);

                            hasAudio = mediaMetadataRetriever
                                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
                        } catch (Exception e) {
                            releaseRetriever(mediaMetadataRetriever);
                            // continue goes to the moveToNext test, so one unreadable file does
                            // not stop the loop.
                            continue;
                        }
                        // METADATA_KEY_HAS_AUDIO reports "yes" for files with an audio track;
                        // other files add nothing even when they have a duration.
                        if (hasAudio != null && hasAudio.equalsIgnoreCase("yes")) {
                            String timeOfRecording = mediaMetadataRetriever
                                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            if (timeOfRecording != null) {
                                // METADATA_KEY_DURATION is a millisecond count in text form,
                                // parsed here before conversion.
                                totalSeconds += TimeFormatter.toSeconds(Long.parseLong(timeOfRecording));
                            }
                        }
                    }
                    releaseRetriever(mediaMetadataRetriever);

                } while (cursor.moveToNext());

                cursor.close();
            }
            cursor.close();
        }
        return totalSeconds;
    }

    /**
     * Release failures are logged and swallowed, so a bad file cannot abort the loop in
     * sumAudioDurations.
     */
    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            AppLogger.log(Log.ERROR, "Exception while releasing retriever" + e.getMessage());
        }
    }

    /**
     * Per row, adds the whitespace-separated tokens of chat_text, minus tokens that start with a
     * symbol, minus the words covered by correction ranges in updateActionString; type 5 rows and
     * rows not from chatFrom 2 are skipped.
     */
    public int countWords(long sessionId) {

        int wordCount = 0;
        Cursor cursor;
        if (sessionId == -1) {
            // Same user-scoped join as in sumAudioDurations, with the type 5 filter added.
            String whereClause = " where session.student_id="
                    + DatabaseUtils.sqlEscapeString(String.valueOf(UserSession.getInstance().getUserName()))
                    + " AND session.session_id=chat_conversation.session_id AND type!=5 AND chatFrom=2";

            String query =
                    "select chat_conversation.chat_text, chat_conversation.updateActionString from session, chat_conversation"
                            + whereClause;

            // sessionId = -1 means select words count from all the sessions of the current user

            cursor = database.rawQuery(query, null);

        } else {
            cursor = database.query2(false, "chat_conversation",
                    new String[]{
                            "chat_text",
                            "updateActionString"
                    },
                    "type!= ? and chatFrom= ? and session_id= ? ",
                    new String[]{
                            "5",
                            "2",
                            sessionId + ""
                    },
                    null,
                    null, null, null);
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String chatText = "";
                    String data=cursor.getString(cursor.getColumnIndex("chat_text"));
                    if(data!=null)
                        chatText=data.trim();
                    String[] words = chatText.split("\\s+");
                    // If chatText is "" it will split it to a blank string and result in 1 word.
                    // Fixing that by this condition
                    int wordLength = 0;
                    if(chatText.isEmpty())
                        wordLength = 0;
                    else
                        wordLength=words.length;
                    int punctCount = 0;
                    // A token whose first char is a surrogate (such as the first half of an emoji
                    // outside the Basic Multilingual Plane) or an OTHER_SYMBOL is not counted; "hi
                    // 😀 there" has 3 tokens but len becomes 2.
                    for (int i = 0; i < (wordLength); i++) {
                        int type = Character.getType(words[i].charAt(0));
                        if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL)
                            punctCount++;
                    }
                    int len = wordLength - punctCount;
                    int correctionCount = 0;
                    String updateActionString = cursor.getString(cursor.getColumnIndex("updateActionString"));
                    Conversation conversation;

                    if (!StringUtils.isNullOrEmpty(updateActionString)) {
                        try {
                            conversation = JsonUtils.fromJson(updateActionString, Conversation.class);
                            if (conversation.getSentence() != null
                                    && conversation.getSentence().getWords() != null) {
                                ArrayList<Conversation.Word> words1 = conversation.getSentence().getWords();
                                int wordListLength = words1.size();
                                for (int i = 0; i < wordListLength; i++) {
                                    Conversation.Word.Correction corrections = words1.get(i).getCorrection();
                                    // The correct range holds char indexes into the trimmed
                                    // chatText, with the end exclusive, as substring uses them.
                                    int correctStart = corrections.getCorrect().getStartIndex();
                                    int correctEnd = corrections.getCorrect().getEndIndex();
                                    if (UiUtils.isAtLeastOneMore(correctStart, correctEnd)) {
                                        String correctedString = chatText.substring(correctStart, correctEnd).trim();
                                        correctionCount += correctedString.isEmpty() ? 0 : correctedString.split("\\s+").length;
                                    }
                                }
                            }
                        } catch (JsonSyntaxException e) {
                            AppLogger.log(Log.ERROR, "Exception while parsing string for word correction count" + e.getMessage());
                            // The row's corrections are skipped; later rows are still added to
                            // wordCount.
                            correctionCount = 0;
                        }
                    }
                    // Continuing the example, 4 tokens minus 0 symbols minus 1 corrected word adds
                    // 3 to the total.
                    wordCount += (len - correctionCount);

                } while (cursor.moveToNext());
                cursor.close();
            }
            cursor.close();
        }

        return wordCount;
    }


    /**
     * Reads the cursor's current row by column name; the cursor must hold all sixteen columns, and
     * the argument order must match the ChatConversation constructor.
     */
    public ChatConversation readConversation(Cursor cursor) {
        return new ChatConversation(
                /* conversation id */
                cursor.getLong(cursor.getColumnIndex(
                        "_id")),

                /* session id */
                cursor.getLong(cursor.getColumnIndex(
                        "session_id")),

                /* timestamp */
                cursor.getLong(cursor.getColumnIndex(
                        "timestamp")),

                /* message id */
                cursor.getLong(cursor.getColumnIndex(
                        "msg_id")),

                /* user type */
                cursor.getInt(cursor.getColumnIndex(
                        "chatFrom")),

                /* from id */
                cursor.getString(cursor.getColumnIndex(
                        "fromId")),

                /* toId */
                cursor.getString(cursor.getColumnIndex(
                        "toId")),

                /* chat type */
                cursor.getInt(cursor.getColumnIndex(
                        "type")),

                /* correction status */
                cursor.getInt(cursor.getColumnIndex(
                        "correctIncorrectStatus")),

                /* update action */
                cursor.getString(cursor.getColumnIndex(
                        "updateActionString")),

                /* chat body */
                cursor.getString(cursor.getColumnIndex(
                        "chat_text")),

                /* media path */
                cursor.getString(cursor.getColumnIndex("mediaPath")),

                /* resourceid */
                cursor.getLong(cursor.getColumnIndex("mediaResourceId")),

                /* media resource path */
                cursor.getString(cursor.getColumnIndex("mediaResourcePath")),

                /* chat status */
                cursor.getInt(cursor.getColumnIndex(
                        "status")),

                /* media status */
                cursor.getInt(cursor.getColumnIndex(
                        "mediaStatus"))
        );
    }

    /**
     * Reads the type column of the cursor's current row; the caller positions the cursor first.
     */
    public int getType(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("type"));
    }

    /**
     * Checks whether a message with the given id is stored in the local table.
     *
     * @param messageId the message id
     * @return true if at least one row has that message id
     */
    public boolean hasMessage(long messageId) {
        boolean result = false;
        // The projection is an aggregate, so the cursor has exactly one row, and COUNT(msg_id)
        // skips NULL msg_id values.
        Cursor cursor = database.query2(false, "chat_conversation", new String[]{"count (msg_id)"},
                "msg_id=?", new String[]{Long.toString(messageId)}, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                if (cursor.getInt(0) > 0) {
                    result = true;
                }
            }
            cursor.close();
        }
        return result;
    }
}
