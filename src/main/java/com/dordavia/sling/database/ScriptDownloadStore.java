/*
 * Persists bot script download records in the downloaded_bot_scripts table, keyed by scriptName.
 * Each insert deletes any rows for the name first, so a script has a single current record. The
 * state is stored as a TaskStatus ordinal, and reDownloadRequired is stored as 0 or 1. Both
 * inserts set reDownloadRequired to 0. Reads fall back to defaults when no row matches:
 * NOT_STARTED for the state and false for the flag.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.status.TaskStatus;

public class ScriptDownloadStore extends BaseDao {
    public void insertScriptInProgress(int downloadId, String scriptName) {
        // Deleting first means restarting a download resets both the state and the flag.
        deleteScript(scriptName);

        ContentValues contentValues = new ContentValues();
        contentValues.put("downloadID", downloadId);
        contentValues.put("scriptName", scriptName);
        contentValues.put("downloadState", TaskStatus.IN_PROGRESS.ordinal());
        contentValues.put("reDownloadRequired", 0);
        database.insert2("downloaded_bot_scripts", null, contentValues);
    }

    public void insertCompletedScript(int downloadId, String scriptName) {
        deleteScript(scriptName);

        ContentValues contentValues = new ContentValues();
        contentValues.put("downloadID", downloadId);
        contentValues.put("scriptName", scriptName);
        contentValues.put("downloadState", TaskStatus.COMPLETED.ordinal());
        contentValues.put("reDownloadRequired", 0);
        database.insert2("downloaded_bot_scripts", null, contentValues);
    }

    public int getScriptState(String scriptName) {
        // A missing row reports NOT_STARTED, the same as a script that was never requested.
        int state = TaskStatus.NOT_STARTED.ordinal();
        Cursor cursor = database.query2(true, "downloaded_bot_scripts", null,
                "scriptName=?",
                new String[]{String.valueOf(scriptName)}, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                state = cursor.getInt(cursor.getColumnIndex("downloadState"));
            }
            cursor.close();
        }
        return state;
    }

    /**
     * Updates only the state; the re-download flag and downloadID keep their values.
     */
    public void setScriptState(String scriptName, TaskStatus taskStatus) {
        String where = "scriptName=?";
        String[] args = {scriptName};

        ContentValues contentValues = new ContentValues();
        contentValues.put("downloadState", taskStatus.ordinal());
        database.updateWhere("downloaded_bot_scripts", contentValues, where, args);
    }

    /**
     * Has no effect for a name with no row.
     */
    public void setScriptReDownloadRequired(String scriptName, boolean value) {
        String where = "scriptName=?";
        String[] args = {scriptName};

        ContentValues contentValues = new ContentValues();
        contentValues.put("reDownloadRequired", value ? 1 : 0);
        database.updateWhere("downloaded_bot_scripts", contentValues, where, args);
    }

    /**
     * The query already filters on reDownloadRequired=1, so finding any row means true. No row, or
     * a null cursor, means false.
     */
    public boolean isScriptReDownloadRequired(String scriptName) {
        boolean redownload = false;
        Cursor cursor = database.query2(true, "downloaded_bot_scripts", new String[]{"reDownloadRequired"},
                "scriptName=? and reDownloadRequired=?",
                new String[]{scriptName, "1"}, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                redownload = cursor.getInt(cursor.getColumnIndex("reDownloadRequired")) == 1;
            }
            cursor.close();
        }
        return redownload;
    }

    /**
     * Removes every row with this name.
     */
    public void deleteScript(String scriptName) {
        String where = "scriptName=?";
        String[] args = {String.valueOf(scriptName)};
        database.deleteRows("downloaded_bot_scripts", where, args);
    }
}
