/*
 * Keeps per-user progress on a product within a category and catalogue in user_product_progress,
 * keyed by user name, product id, category id and catalogue id. Writes are either a plain insert
 * or an update of progress and time stamp on the row matching those four keys. Reads take the user
 * name from UserSession and look up one row by the four keys; getCurrentProgress takes the ids
 * from CatalogueController, and getInProgressList lists a catalogue's unfinished entries.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.model.UserProductProgress;

import java.util.ArrayList;

public class UserProductProgressDao extends BaseDao {
    public UserProductProgressDao() {
        super();
    }

    /**
     * Does not look for an existing row with the same keys. Returns the new row id, or -1 on
     * failure.
     */
    public long insertProgress(UserProductProgress progress) {
        ContentValues values = new ContentValues();
        values.put("userName", progress.getUserName());
        values.put("productId", progress.getProductId());
        values.put("categoryId", progress.getCategoryId());
        values.put("catalogueId", progress.getCatalogueId());
        values.put("progress", progress.getProgress());
        values.put("timeStamp", progress.getTimeStamp());
        return database.insert("user_product_progress", null, values);
    }

    /**
     * Writes the progress and the time stamp. Returns the number of matched rows, which is 0 when
     * no row has these four keys.
     */
    public long updateProgress(UserProductProgress progresData) {
        ContentValues values = new ContentValues();
        String where = "userName=? AND productId=? AND categoryId=? AND catalogueId=?";
        String[] whereArgs = {String.valueOf(progresData.getUserName()),
                String.valueOf(progresData.getProductId()),
                String.valueOf(progresData.getCategoryId()),
                String.valueOf(progresData.getCatalogueId())};
        values.put("progress", progresData.getProgress());
        values.put("timeStamp", progresData.getTimeStamp());
        return database.update("user_product_progress", values, where, whereArgs);
    }

    /**
     * Reads every column by name, taking timeStamp as a long and progress as an int.
     */
    private UserProductProgress cursorToProgress(Cursor cursor) {
        UserProductProgress progress = new UserProductProgress(

                cursor.getString(cursor.getColumnIndex("userName")),
                cursor.getInt(cursor.getColumnIndex("productId")),
                cursor.getInt(cursor.getColumnIndex("categoryId")),
                cursor.getInt(cursor.getColumnIndex("catalogueId")),
                cursor.getInt(cursor.getColumnIndex("progress")),
                cursor.getLong(cursor.getColumnIndex("timeStamp"))
        );

        return progress;
    }

    /**
     * Returns 0 both when no row matches and when the stored progress is 0, so this method cannot
     * tell the two apart. getProgress2 returns -1 for a missing row instead.
     */
    public int getCurrentProgress() {
        String[] params = new String[4];
        params[0] = UserSession.getInstance().getUserName();
        params[1] = "" + CatalogueController.getInstance().getCurrentProductId();
        params[2] = "" + CatalogueController.getInstance().getCurrentCategoryId();
        params[3] = "" + CatalogueController.getInstance().getCurrentCatalogueId();
        // Each placeholder sits on the left of its comparison and binds, in order, the user name
        // and the product, category and catalogue ids.
        Cursor cursor = database.query(true, "user_product_progress", null,
                "? = userName AND ? = productId AND ? = categoryId AND ? = catalogueId", params, null, null, null, null);

        int progress = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                UserProductProgress productProgress = cursorToProgress(cursor);
                progress = productProgress.getProgress();
            }
            cursor.close();
        }

        return progress;
    }

    /**
     * Does the same lookup as getCurrentProgress with ids from the caller, and returns -1 when no
     * row exists, so a stored 0 and a missing row differ.
     */
    public int getProgress2(int productId, int categoryId, int catalogueId) {

        String[] params = new String[4];
        params[0] = UserSession.getInstance().getUserName();
        params[1] = String.valueOf(productId);
        params[2] = String.valueOf(categoryId);
        params[3] = String.valueOf(catalogueId);
        Cursor cursor = database.query(true, "user_product_progress", null,
                "? = userName AND ? = productId AND ? = categoryId AND ? = catalogueId", params, null, null, null, null);

        int progress = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                UserProductProgress productProgress = cursorToProgress(cursor);
                progress = productProgress.getProgress();
            }
            cursor.close();
        }

        return progress;
    }

    /**
     * Lists the current user's rows for the catalogue whose progress is not exactly 100, newest
     * timeStamp first. A row at 100 is left out, but one at 99 or 101 is listed. Returns an empty
     * list when none match.
     */
    public ArrayList<UserProductProgress> getInProgressList(int catalogueId) {
        ArrayList<UserProductProgress> inProgressList = new ArrayList<>();
        String selection = "? = userName AND ? = catalogueId AND progress != 100 ";
        String[] selectionArgs = {UserSession.getInstance().getUserName(), String.valueOf(catalogueId)};
        String orderBy = "timeStamp DESC ";
        Cursor cursor = database.query(true, "user_product_progress", null,
                selection, selectionArgs, null, null, orderBy, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                UserProductProgress progress;
                do {
                    progress = cursorToProgress(cursor);
                    inProgressList.add(progress);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return inProgressList;
    }

    /**
     * Returns the whole row for the four keys, or null when none exists. Only the first row is
     * read if several match.
     */
    public UserProductProgress getProgressEntry(int productId, int categoryId, int catalogueId) {
        String[] params = new String[4];
        params[0] = UserSession.getInstance().getUserName();
        params[1] = String.valueOf(productId);
        params[2] = String.valueOf(categoryId);
        params[3] = String.valueOf(catalogueId);
        Cursor cursor = database.query(true, "user_product_progress", null,
                "? = userName AND ? = productId AND ? = categoryId AND ? = catalogueId", params, null, null, null, null);

        UserProductProgress progress = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                progress = cursorToProgress(cursor);
            }
            cursor.close();
        }

        return progress;
    }
}
