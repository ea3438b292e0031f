/*
 * Stores trends as rows of the topic table, each linked to a chapter through chapterId, and
 * answers catalogue-wide counts by joining topic with the chapter, product, category and catalogue
 * tables. Writes use replace with one shared column mapping. Reads map rows with toTrend and close
 * their cursors. countTopics takes the current catalogue id from CatalogueController rather than
 * from a parameter.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.catalogue.Product;

import java.util.ArrayList;
import java.util.List;

public class TrendDao extends BaseDao {
    public static final String TAG = "aq";

    /**
     * trendId is sent only when positive, leaving the value to the table otherwise.
     * isExpertEnabled is stored as 1 or 0 because toTrend turns it back into a boolean by
     * comparing with 1. Returns the replace result.
     */
    public long insertTrend(long chapterId, Trend trend) {
        ContentValues values = new ContentValues();
        if (trend.getTrendId() > 0)
            values.put("trendId", trend.getTrendId());
        values.put("botFileName", trend.getBotFileName());
        values.put("isLockedTrend", trend.isLocked());
        values.put("isLearnBot", trend.getIsLearnBot());
        values.put("isTestBot", trend.getIsTestBot());
        values.put("isSeparator", trend.getIsSeparator());
        values.put("topic", trend.getTrendTopic());
        values.put("chapterId", chapterId);
        values.put("sortKey", trend.getSortKey());
        values.put("isExpertEnabled", trend.isExpertEnabled() ? 1 : 0);
        return this.database.replace("topic", null, values);
    }

    /**
     * Uses the same column mapping as insertTrend for each trend. The replace results are not
     * checked, and a null list would throw, which TrendManager guards against.
     */
    public void insertTrends(long chapterId, List<Trend> trends) {
        for (Trend trend : trends) {
            ContentValues values = new ContentValues();
            if (trend.getTrendId() > 0)
                values.put("trendId", trend.getTrendId());
            values.put("botFileName", trend.getBotFileName());
            values.put("isLockedTrend", trend.isLocked());
            values.put("isLearnBot", trend.getIsLearnBot());
            values.put("isTestBot", trend.getIsTestBot());
            values.put("isSeparator", trend.getIsSeparator());
            values.put("topic", trend.getTrendTopic());
            values.put("chapterId", chapterId);
            values.put("sortKey", trend.getSortKey());
            values.put("isExpertEnabled", trend.isExpertEnabled() ? 1 : 0);
            this.database.replace("topic", null, values);
        }
    }

    /**
     * Returns distinct rows of the chapter ordered by ascending sortKey, or an empty list when
     * there are none.
     */
    public ArrayList<Trend> getTrendsByChapter(long chapterId) {
        ArrayList<Trend> trends = new ArrayList<>();
        String whereClause = "? = " + "chapterId";
        String[] whereArgs = {"" + chapterId};
        Cursor cursor = database.query(true, "topic", null, whereClause, whereArgs, null,
                null, "sortKey", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Trend trend = toTrend(cursor);
                    trends.add(trend);
                } while (cursor.moveToNext());
                cursor.close();
            } else {
                cursor.close();
            }
        }
        return trends;
    }

    /**
     * Joins topic to chapter so that trends from every chapter of the product are returned; no
     * ordering is applied, and the result is an empty list when nothing matches.
     */
    public ArrayList<Trend> getTrendsByProduct(long productId) {
        ArrayList<Trend> trends = new ArrayList<>();
        String strQuery = "SELECT topic.* " +
                " FROM topic, chapter" +
                " WHERE topic.chapterId = chapter.chapterId" +
                " AND chapter.productId = " + productId;

        Cursor cursor = database.rawQuery(strQuery, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Trend trend = toTrend(cursor);
                    trends.add(trend);
                } while (cursor.moveToNext());
                cursor.close();
            } else {
                cursor.close();
            }
        }
        return trends;
    }

    /**
     * COUNT yields one row even when the product has no chapters, so the result is 0 in that case.
     */
    public int countTrendsByProduct(int productId) {
        int numberOfTrends = 0;
        String strQuery = "SELECT " +
                "COUNT(trendId)" +
                " FROM topic" +
                " WHERE chapterId in(" +
                "SELECT chapterId FROM chapter" +
                " WHERE productId = " + productId + ")";
        Cursor cursor = database.rawQuery(strQuery, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                numberOfTrends = cursor.getInt(0);
            }
            cursor.close();
        }
        return numberOfTrends;
    }

    /**
     * The four flag columns pass through as ints, while isExpertEnabled becomes a boolean by
     * comparing with 1, matching how the insert methods write it.
     */
    private Trend toTrend(Cursor cursor) {
        Trend trend = new Trend(
                cursor.getInt(cursor.getColumnIndex("trendId"))
                , cursor.getString(cursor.getColumnIndex("topic"))
                , cursor.getInt(cursor.getColumnIndex("isLockedTrend"))
                , cursor.getInt(cursor.getColumnIndex("isLearnBot"))
                , cursor.getInt(cursor.getColumnIndex("isTestBot"))
                , cursor.getInt(cursor.getColumnIndex("isSeparator"))
                , cursor.getString(cursor.getColumnIndex("botFileName"))
                , cursor.getLong(cursor.getColumnIndex("chapterId"))
                , cursor.getInt(cursor.getColumnIndex("sortKey"))
                , cursor.getInt(cursor.getColumnIndex("isExpertEnabled")) == 1
        );
        return trend;
    }

    /**
     * Returns null when no topic row has the id.
     */
    public Trend getTrendById(int trendId) {
        Trend trend = null;
        Cursor cursor = null;
        String whereClause = "? = " + "trendId";
        String[] whereArgs = {"" + trendId};
        cursor = database.query(true, "topic", null, whereClause, whereArgs, null,
                null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                trend = toTrend(cursor);
            }
            cursor.close();
        }
        return trend;
    }

    /**
     * Removes every topic row regardless of chapter; true unless the delete reports -1.
     */
    public boolean deleteAllTrends() {
        long delete = this.database.delete("topic", (String) null, (String[]) null);
        return delete != -1;
    }

    /**
     * Counts trends with isLockedTrend = 0 in every chapter of every product of every category
     * that belongs to the catalogue.
     */
    public int countUnlockedTrends(long catalogueId) {
        int count = 0;
        String strQuery = "SELECT " + "count(trendId) " +
                " FROM topic, chapter, product, category" +
                " WHERE topic.chapterId = chapter.chapterId" +
                " AND chapter.productId = product.productId" +
                " AND category.categoryId = product.categoryId" +
                " AND topic.isLockedTrend = 0 " +
                " AND category.catalogueId = " + catalogueId;
        Cursor cursor = database.rawQuery(strQuery, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Sums the productTopicCount stored on each product of the current catalogue instead of
     * counting topic rows. Without includeComingSoon, products are excluded by comparing
     * productStatus with the COMINGSOON ordinal, so reordering ProductStatus changes which stored
     * values are left out.
     */
    public int countTopics(boolean includeComingSoon) {
        String query = "SELECT " + "SUM(product.productTopicCount)" +
                " FROM product, category, catalogue" +
                " WHERE product.categoryId = category.categoryId" +
                " AND category.catalogueId = catalogue.catalogueId" +
                " AND catalogue.catalogueId = " + CatalogueController.getInstance().getCurrentCatalogueId();
        if (!includeComingSoon)
            query = query + " AND product.productStatus"
                    + " != " + Product.ProductStatus.COMINGSOON.ordinal();
        Cursor cursor = database.rawQuery(query, null);
        int count = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

}
