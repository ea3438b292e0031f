/*
 * Identifies a downloaded package by name and file type, built either directly or from the current
 * row of a database cursor. Equality and hashing use only name and type, so records with different
 * ids but the same name and type count as equal.
 */
package com.dordavia.sling.model;

import android.database.Cursor;

public class DownloadFile {

    int id = -1;
    String name;
    int type;

    public DownloadFile(int id, String name, int type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public DownloadFile(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex("downloadID"));
        name = cursor.getString(cursor.getColumnIndex("packageName"));
        type = cursor.getInt(cursor.getColumnIndex("fileType"));

    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    /**
     * Name followed by type, so name "pack" with type 2 gives "pack2".
     */
    public String getHashName() {
        return name + type;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && this.getClass() == obj.getClass() && getHashName().equals(((DownloadFile) obj).getHashName());
    }

    @Override
    public int hashCode() {
        return getHashName().hashCode();
    }
}
