package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.model.catalogue.DeviceProgressTrackerResponse;

import java.util.ArrayList;

/**
 * Database access object to access the device_progress_tracker_response table in database.
 */
public class DeviceProgressTrackerDao extends BaseDao {

    /**
     * Log tag.
     */
    private static final String TAG = "s";

    /**
     * Returns the row id from replace2, which replaces the topic's earlier row (one row per user and
     * topic of a product); these column names must match those read in fromCursor.
     */
    public long insert(DeviceProgressTrackerResponse deviceProgressTrackerResponse) {

        ContentValues values = new ContentValues();

        values.put("userName",
                deviceProgressTrackerResponse.getUserName());

        values.put(
                "topicId",
                deviceProgressTrackerResponse.getTopicId());

        values.put(
                "progressStatus",
                deviceProgressTrackerResponse.getProgressStatus());

        values.put("topicCount",
                deviceProgressTrackerResponse.getTopicCount());

        values.put("catalogueId",
                deviceProgressTrackerResponse.getCatalogueId());

        values.put("productId",
                deviceProgressTrackerResponse.getProductId());

        values.put("categoryId",
                deviceProgressTrackerResponse.getCategoryId());

        values.put("sessionId",
                deviceProgressTrackerResponse.getSessionId());

        return database.replace2("device_progress_tracker_response", null, values);
    }

    /**
     * Gets the progress tracker responses of the current user, product, catalogue and category.
     *
     * @return the progress tracker responses
     */
    public ArrayList<DeviceProgressTrackerResponse> getProgressTrackerResponses() {

        ArrayList<DeviceProgressTrackerResponse> deviceProgressTrackerResponses = new ArrayList<>();

        // Filters on the current user and on CatalogueController's current product, catalogue and
        // category, all passed as strings.
        Cursor cursor = database.query2(true, "device_progress_tracker_response", null, "? = userName AND ? = productId AND ? = catalogueId AND ? = categoryId", new String[]{

                UserSession.getInstance().getUserName(),
                String.valueOf(CatalogueController.getInstance().getCurrentProductId()),
                String.valueOf(CatalogueController.getInstance().getCurrentCatalogueId()),
                String.valueOf(CatalogueController.getInstance().getCurrentCategoryId())

        }, null, null, null, null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {

                do {

                    deviceProgressTrackerResponses.add(fromCursor(cursor));

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return deviceProgressTrackerResponses;
    }

    /**
     * Gets the completed topic count for the current user, product, catalogue and category.
     *
     * @return The completed topic count returned as an int
     */
    public int countCompletedTopics() {
        int completedTopicsCount = 0;
        // progressStatus 3 counts as completed. The ids are appended as numbers, and the user name
        // is escaped and quoted.
        String sqlWhere = " WHERE "
                + "userName = " + DatabaseUtils.sqlEscapeString(String.valueOf(UserSession.getInstance().getUserName()))
                + " AND "
                + "productId = " + CatalogueController.getInstance().getCurrentProductId()
                + " AND catalogueId = " + CatalogueController.getInstance().getCurrentCatalogueId()
                + " AND categoryId = " + CatalogueController.getInstance().getCurrentCategoryId()
                + " AND progressStatus = 3";
        String sqlString = "SELECT COUNT(productId) FROM device_progress_tracker_response" + sqlWhere;
        Cursor cursor = database.rawQuery(sqlString, null);

        if (cursor != null) {
            // COUNT returns one row even with no matches, so the result is 0 in that case.
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    completedTopicsCount = cursor.getInt(0);
                }
            }

            cursor.close();
        }

        return completedTopicsCount;
    }


    /**
     * Creates a new instance of DeviceProgressTrackerResponse data type.
     *
     * @param cursor database cursor which holds data
     * @return DeviceProgressTrackerResponse data type
     */

    private static DeviceProgressTrackerResponse fromCursor(Cursor cursor) {

        // The order here is catalogueId, categoryId, productId, unlike insert; it must follow the
        // DeviceProgressTrackerResponse constructor.
        return new DeviceProgressTrackerResponse(
                cursor.getString(cursor.getColumnIndex("userName")),
                cursor.getInt(cursor.getColumnIndex("topicId")),
                cursor.getInt(cursor.getColumnIndex("progressStatus")),
                cursor.getInt(cursor.getColumnIndex("topicCount")),
                cursor.getInt(cursor.getColumnIndex("catalogueId")),
                cursor.getInt(cursor.getColumnIndex("categoryId")),
                cursor.getInt(cursor.getColumnIndex("productId")),
                cursor.getInt(cursor.getColumnIndex("sessionId"))
        );
    }
}
