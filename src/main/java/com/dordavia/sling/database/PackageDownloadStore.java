/*
 * Tracks bot package downloads in the downloaded_bot_package table. A package is identified by its
 * name together with its file type. A row starts as NOT_STARTED, is moved to IN_PROGRESS and later
 * to another state such as COMPLETED or ERROR. Separately, a reDownloadRequired flag can be set. A
 * package counts as complete only when its state is COMPLETED and the flag is 0. The get…Package
 * methods each return the first row in one state, or null, so a caller can pick the next package
 * to work on.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.model.DownloadFile;
import com.dordavia.sling.status.TaskStatus;

public class PackageDownloadStore extends BaseDao {

    public PackageDownloadStore() {
        super();
    }

    /**
     * Registers a package for download unless a complete record already exists. For example, a row
     * that is COMPLETED but flagged 1 is not complete. It is replaced by a fresh NOT_STARTED row
     * with the flag at 0.
     */
    public void addPackage(DownloadFile downloadFile) {
        int downloadId = downloadFile.getId();
        String packageName = downloadFile.getName();
        int type = downloadFile.getType();

        if (isPackageComplete(downloadFile)) //already exists, is complete
        {
            return;
        }

        deletePackage(downloadFile); //remove old, not complete entry first

        ContentValues contentValues = new ContentValues();
        contentValues.put("downloadID", downloadId);
        contentValues.put("packageName", packageName);
        contentValues.put("downloadState", TaskStatus.NOT_STARTED.ordinal());
        contentValues.put("reDownloadRequired", 0);
        contentValues.put("fileType", type);
        database.insert2("downloaded_bot_package", null, contentValues);
    }

    /**
     * Also records the new downloadID, since a package may be downloaded again under a different
     * id. If no row matches, nothing changes.
     */
    public void markPackageInProgress(DownloadFile downloadFile) {
        int downloadId = downloadFile.getId();
        String where = "packageName=? and fileType=?";
        String[] args = {downloadFile.getName(), String.valueOf(downloadFile.getType())};

        ContentValues contentValues = new ContentValues();
        contentValues.put("downloadID", downloadId);
        contentValues.put("downloadState", TaskStatus.IN_PROGRESS.ordinal());

        database.updateWhere("downloaded_bot_package", contentValues, where, args);
    }

    public boolean isPackageComplete(DownloadFile downloadFile) {
        boolean complete = false;
        boolean reDownloadRequired = false;

        String packageName = downloadFile.getName();
        int packageType = downloadFile.getType();

        // Matches on name and type together; packages with the same name but a different type are
        // separate rows.
        Cursor cursor = database.query2(true, "downloaded_bot_package", null, "packageName=? and fileType=?",
                new String[]{packageName, String.valueOf(packageType)}, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // With no matching row, both values stay false and the method returns false.
                complete = cursor.getInt(cursor.getColumnIndex("downloadState")) == TaskStatus.COMPLETED.ordinal();
                reDownloadRequired = cursor.getInt(cursor.getColumnIndex("reDownloadRequired")) == 1 ? true : false;
            }
            cursor.close();
        }
        return complete && !reDownloadRequired; //true if package exists and is complete
    }

    /**
     * The limit of "1" fetches at most one row; which row comes first is not set by this query. A
     * null return means nothing is in progress.
     */
    public DownloadFile getInProgressPackage() {
        DownloadFile inProgressPackage = null;
        Cursor cursor = database.query2(true, "downloaded_bot_package", null,
                "downloadState=?",
                new String[]{String.valueOf(TaskStatus.IN_PROGRESS.ordinal())}, null, null, null, String.valueOf(1));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                inProgressPackage = new DownloadFile(cursor);
            }
            cursor.close();
        }
        return inProgressPackage;
    }

    /**
     * Returns the next package waiting to start, or null.
     */
    public DownloadFile getNotStartedPackage() {
        DownloadFile notStartedPackage = null;
        Cursor cursor = database.query2(true, "downloaded_bot_package", null,
                "downloadState=?",
                new String[]{String.valueOf(TaskStatus.NOT_STARTED.ordinal())}, null, null, null, String.valueOf(1));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                notStartedPackage = new DownloadFile(cursor);
            }
            cursor.close();
        }
        return notStartedPackage;
    }

    /**
     * Returns one package whose download ended in ERROR, or null.
     */
    public DownloadFile getErroredPackage() {
        DownloadFile erroredPackage = null;
        Cursor cursor = database.query2(true, "downloaded_bot_package", null,
                "downloadState=?",
                new String[]{String.valueOf(TaskStatus.ERROR.ordinal())}, null, null, null, String.valueOf(1));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                erroredPackage = new DownloadFile(cursor);
            }
            cursor.close();
        }
        return erroredPackage;
    }

    /**
     * Selects by the flag alone, whatever the state.
     */
    public DownloadFile getPackageNeedingRedownload() {
        DownloadFile packageNeedingRedownload = null;
        Cursor cursor = database.query2(true, "downloaded_bot_package", null,
                "reDownloadRequired=?",
                new String[]{String.valueOf(1)}, null, null, null, String.valueOf(1));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                packageNeedingRedownload = new DownloadFile(cursor);
            }
            cursor.close();
        }
        return packageNeedingRedownload;
    }

    public void setPackageState(DownloadFile downloadFile, TaskStatus taskStatus) {
        String where = "packageName=? and fileType=?";
        String[] args = {downloadFile.getName(), String.valueOf(downloadFile.getType())};

        ContentValues contentValues = new ContentValues();
        contentValues.put("downloadState", taskStatus.ordinal());
        // Completing a download clears the flag, so isPackageComplete then returns true. Other
        // states leave the flag unchanged.
        if(taskStatus == TaskStatus.COMPLETED){
            contentValues.put("reDownloadRequired", 0);
        }
        database.updateWhere("downloaded_bot_package", contentValues, where, args);
    }

    public void setPackageReDownloadRequired(DownloadFile downloadFile, boolean value) {
        String where = "packageName=? and fileType=?";
        String[] args = {downloadFile.getName(), String.valueOf(downloadFile.getType())};

        ContentValues contentValues = new ContentValues();
        contentValues.put("reDownloadRequired", value ? 1 : 0);
        database.updateWhere("downloaded_bot_package", contentValues, where, args);
    }

    public void deletePackage(DownloadFile downloadFile) {
        String where = "packageName=? and fileType=?";
        String[] args = {downloadFile.getName(), String.valueOf(downloadFile.getType())};
        database.deleteRows("downloaded_bot_package", where, args);
    }

    /**
     * Removes every row that isPackageComplete would reject: rows in any state other than
     * COMPLETED, and flagged rows.
     */
    public void deleteIncompletePackages() {
        String where = "downloadState!=? or reDownloadRequired=?";
        String[] args = {String.valueOf(TaskStatus.COMPLETED.ordinal()), String.valueOf(1)};
        database.deleteRows("downloaded_bot_package", where, args);
    }
}
