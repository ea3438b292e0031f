/*
 * Saves session reports to user_reports and reads the current user's reports for the current
 * product, keyed by topic. toContentValues and cursorToReports map between UserReports and a table
 * row. getReportsByTopic joins reports with the topic and chapter tables to filter by product, and
 * fills in each report's topic name from TrendManager.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.model.UserReports;

import java.util.HashMap;

public class UserReportsDao extends BaseDao {
    public UserReportsDao() { super(); }

    /**
     * These column names must match the ones cursorToReports reads, since both sides address
     * columns by name.
     */
    private static ContentValues toContentValues(UserReports reportsData) {
        ContentValues v = new ContentValues();
        v.put("userName", reportsData.getUserName());
        v.put("sessionId", reportsData.getSessionId());
        v.put("sessionType", reportsData.getSessionType());
        v.put("reportTS", reportsData.getReportTS());
        v.put("topicId", reportsData.getTopicId());
        v.put("rightCount", reportsData.getRightCount());
        v.put("wrongCount", reportsData.getWrongCount());
        v.put("rightCountNormalized", reportsData.getRightCountNormalized());
        return v;
    }

    private static UserReports cursorToReports(Cursor cursor) {
        String userName = cursor.getString(cursor.getColumnIndex("userName"));
        int topicId = cursor.getInt(cursor.getColumnIndex("topicId"));
        long sessionId = cursor.getLong(cursor.getColumnIndex("sessionId"));
        int sessionType = cursor.getInt(cursor.getColumnIndex("sessionType"));
        int rightCount = cursor.getInt(cursor.getColumnIndex("rightCount"));
        int wrongCount = cursor.getInt(cursor.getColumnIndex("wrongCount"));
        float rightCountNorm = cursor.getFloat(cursor.getColumnIndex("rightCountNormalized"));
        long timeStamp= cursor.getLong(cursor.getColumnIndex("reportTS"));
        UserReports reportsData = new UserReports(
                userName,
                topicId,
                sessionId,
                sessionType,
                rightCount,
                wrongCount,
                rightCountNorm,
                timeStamp
        );
        return reportsData;
    }

    /**
     * The join links user_reports.topicId to topic.trendId and topic.chapterId to
     * chapter.chapterId, so it keeps only reports whose topic belongs to a chapter of the current
     * product. Rows with sessionType 2 are excluded. The product id comes from CatalogueController
     * when the query string is built.
     */
    public HashMap<Integer, UserReports> getReportsByTopic() {
        HashMap <Integer, UserReports> reportsMap = new HashMap<>();
        String query = "SELECT user_reports.* " +
                "FROM user_reports, topic, chapter " +
                "WHERE user_reports.userName = ? " +
                " AND user_reports.topicId = topic.trendId " +
                "AND topic.chapterId = chapter.chapterId " +
                "AND productId = " +"" + CatalogueController.getInstance().getCurrentProductId() +
                " AND sessionType != 2";
        String[] selectionArgs = {String.valueOf(UserSession.getInstance().getUserName())};

        Cursor cursor = database.rawQuery(query, selectionArgs);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Starts a fresh map once rows exist. When nothing matches, the result is still
                // the empty map made at the start, never null.
                reportsMap = new HashMap<>();
                do {
                    UserReports userReports = cursorToReports(cursor);
                    // The row is joined to its topic, whose name the report list shows.
                    userReports.setTopicName(TrendManager.getInstance().getTrendById(userReports.getTopicId()).getTrendTopic());
                    // Skips reports whose normalized right count is exactly -1.0. Among the rest,
                    // a later row with the same topicId replaces an earlier one, so each topic
                    // keeps a single report that depends on the cursor order.
                    if (userReports.getRightCountNormalized() != -1.0f)
                        reportsMap.put(userReports.getTopicId(), userReports);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return reportsMap;
    }

    /**
     * Returns true when insert gave a row id and false when it returned -1.
     */
    public boolean saveReports(UserReports reportsData) {
        return database.insert("user_reports", null, toContentValues(reportsData)) != -1;
    }
}
