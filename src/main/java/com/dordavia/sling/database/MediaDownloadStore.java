/*
 * Stores one row per media URL in the downloaded_media table. The URL goes in the fileName column,
 * and the state is kept as a TaskStatus ordinal. Both insert methods create the table if it is
 * absent. They then delete any rows for the URL before inserting, so re-adding a URL replaces its
 * earlier record. Lookups, state updates and deletes all match on fileName.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.status.TaskStatus;
import com.dordavia.sling.util.StoragePaths;

public class MediaDownloadStore extends BaseDao {
    public void insertMediaInProgress(int downloadId, String mediaUrl, String localMediaPath, StoragePaths.MediaType mediaType) {
        database.execQuery("CREATE TABLE IF NOT EXISTS downloaded_media ( _id integer primary key autoincrement  , downloadID INTEGER  , fileName TEXT  , mediaPath TEXT  , mediaType INTEGER  , mediaDownloadState INTEGER );");

        // Clearing earlier rows first keeps one row for this URL, so the lookups below read the
        // current entry.
        deleteMedia(mediaUrl);

        ContentValues contentValues = new ContentValues();
        contentValues.put("downloadID", downloadId);
        contentValues.put("fileName", mediaUrl);
        contentValues.put("mediaPath", localMediaPath);
        // mediaType is stored by ordinal, so reordering the MediaType constants would change the
        // meaning of rows already saved.
        contentValues.put("mediaType", mediaType.ordinal());
        contentValues.put("mediaDownloadState", TaskStatus.IN_PROGRESS.ordinal());
        database.insert2("downloaded_media", null, contentValues);
    }

    /**
     * Same as insertMediaInProgress, except that the row starts as COMPLETED. This suits media
     * that is already on disk.
     */
    public void insertCompletedMedia(int downloadId, String mediaUrl, String localMediaPath, StoragePaths.MediaType mediaType) {
        database.execQuery("CREATE TABLE IF NOT EXISTS downloaded_media ( _id integer primary key autoincrement  , downloadID INTEGER  , fileName TEXT  , mediaPath TEXT  , mediaType INTEGER  , mediaDownloadState INTEGER );");

        deleteMedia(mediaUrl);

        ContentValues contentValues = new ContentValues();
        contentValues.put("downloadID", downloadId);
        contentValues.put("fileName", mediaUrl);
        contentValues.put("mediaPath", localMediaPath);
        contentValues.put("mediaType", mediaType.ordinal());
        contentValues.put("mediaDownloadState", TaskStatus.COMPLETED.ordinal());
        database.insert2("downloaded_media", null, contentValues);
    }

    /**
     * Changes only the state column of rows for this URL; it does not insert a row when none
     * exists.
     */
    public long setMediaState(String mediaUrl, TaskStatus taskStatus) {
        String where = "fileName=?";
        String[] args = {String.valueOf(mediaUrl)};

        ContentValues contentValues = new ContentValues();
        contentValues.put("mediaDownloadState", taskStatus.ordinal());
        return database.updateWhere("downloaded_media", contentValues, where, args);
    }

    public int getMediaState(String mediaUrl) {
        // An unknown URL, or a null cursor, reports NOT_STARTED rather than an error.
        int state = TaskStatus.NOT_STARTED.ordinal();
        Cursor cursor = database.query2(true, "downloaded_media", new String[]{"mediaDownloadState"},
                "fileName=?",
                new String[]{String.valueOf(mediaUrl)}, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first matching row is read.
                state = cursor.getInt(cursor.getColumnIndex("mediaDownloadState"));
            }
            cursor.close();
        }
        return state;
    }

    public int getMediaDownloadId(String mediaUrl) {
        // -1 means no row for this URL.
        int id = -1;
        Cursor cursor = database.query2(true, "downloaded_media", new String[]{"downloadID"},
                "fileName=?",
                new String[]{String.valueOf(mediaUrl)}, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex("downloadID"));
            }
            cursor.close();
        }
        return id;
    }

    public void deleteMedia(String mediaUrl) {
        String where = "fileName=?";
        String[] args = {String.valueOf(mediaUrl)};
        database.deleteRows("downloaded_media", where, args);
    }
}
