/*
 * Stores one row of bot script scores per session in the bot_script_scores table and reads it
 * back. saveScores first updates by session id and inserts only when that update matched nothing,
 * so repeated saves for a session keep a single row. getScores gets the session id for a script
 * from BotCompletionStore and builds the scores from that session's row.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.model.BotScriptScores;
import com.dordavia.sling.model.UserBotScript;

public class BotScriptScoresDao extends BaseDao {
    /**
     * The two boolean flags are written as 1 or 0. The session id goes into the values too, so one
     * map serves both the update and the fallback insert.
     */
    public void saveScores(long sessionId, BotScriptScores bsData) {
        String whereClause = "sessionId=?";
        String[] whereArgs = {String.valueOf(sessionId)};
        ContentValues initialValues = new ContentValues();
        initialValues.put("sessionId", sessionId);
        initialValues.put("score", bsData.getScore());
        initialValues.put("correctAnswersCount", bsData.getCorrectAnswersCount());
        initialValues.put("wrongAnswersCount", bsData.getWrongAnswersCount());
        initialValues.put("testSpecificScore", bsData.getTestSpecificScore());
        int temp = bsData.isTestOnGoing() ? 1 : 0;
        initialValues.put("isTestOngoing", temp);
        temp = bsData.isTestSpecificScoring() ? 1 : 0;
        initialValues.put("isTestSpecificScoringOn", temp);
        initialValues.put("maxTestCount", bsData.getMaxTestCount());
        initialValues.put("testCount", bsData.getTestCount());
        initialValues.put("scoreBasedNextBubblesId", bsData.getScoreBasedNextBubblesId());

        long affectedRows = database.update(
                "bot_script_scores",
                initialValues,
                whereClause,
                whereArgs
        );
        // No row for this session yet: add one
        if (affectedRows == 0) {
            // insertOrThrow raises an exception rather than returning -1 if the insert fails.
            database.insertOrThrow("bot_script_scores", null, initialValues);
        }
    }

    /**
     * Returns null when the script's session has no row. Only the first cursor row is used.
     */
    public BotScriptScores getScores(UserBotScript userBotScript) {
        BotScriptScores scores = null;
        long sessionId = BotCompletionStore.getInstance().getSessionId(userBotScript);
        String whereClause = "sessionId=?";
        String[] whereArgs = {String.valueOf(sessionId)};
        Cursor cursor = database.query(
                true,
                "bot_script_scores",
                null,
                whereClause,
                whereArgs,
                null,
                null,
                null,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                scores = new BotScriptScores(cursor);
            }
            cursor.close();
        }
        return scores;
    }
}
