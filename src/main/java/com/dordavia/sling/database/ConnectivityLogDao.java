/*
 * Stores and reads connectivity_log rows, each a timestamp plus integer medium, type and status
 * columns. toContentValues and fromCursor map between ConnectivityLog and those same four columns,
 * and the queries use the database handle inherited from BaseDao.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.dordavia.sling.model.ConnectivityLog;

import java.util.ArrayList;

public class ConnectivityLogDao extends BaseDao {

    /**
     * Counts Smack-medium rows with ts strictly between the two bounds whose status is anything
     * but RECONNECTED.
     */
    public int countSmackDisconnects(long fromTimestamp, long toTimestamp) {
        int result = 0;

        // The enum ordinals are compared as stored numbers, so reordering those enum constants
        // would change which rows match.
        Cursor cursor = database.query2(false, "connectivity_log",
                null,
                "conn_status != ? and conn_medium = ? and ? < ts and ts < ?",
                new String[]{
                        ConnectivityLog.ConnectionStatus.CONN_STATUS_RECONNECTED.ordinal() + "",
                        ConnectivityLog.ConnectionMedium.CONN_MEDIUM_SMACK.ordinal() + "",
                        fromTimestamp + "",
                        toTimestamp + ""
                },
                null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The row count works as the result because the null projection returns one row
                // per matching log entry.
                result = cursor.getCount();
            }

            cursor.close();
        } else {
            // -1 tells a failed query apart from a window with no disconnects, which gives 0.
            result = -1;
        }

        return result;
    }

    public ArrayList<ConnectivityLog> getLogsBetween(long fromTimeStamp, long toTimestamp) {
        ArrayList<ConnectivityLog> logs = new ArrayList<ConnectivityLog>();

        // Both bounds are exclusive, so a log stamped exactly at fromTimeStamp or toTimestamp is
        // left out.
        Cursor cursor = database.query2(false, "connectivity_log",
                null,
                "? < ts and ts < ?",
                new String[]{
                        fromTimeStamp + "",
                        toTimestamp + ""
                },
                null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // DatabaseUtils.dumpCurrentRow prints the row to System.out before it is
                    // mapped.
                    DatabaseUtils.dumpCurrentRow(cursor);
                    ConnectivityLog log = ConnectivityLogDao.fromCursor(cursor);
                    logs.add(log);

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return logs;
    }

    public boolean insert(ConnectivityLog log) {
        long rowId = database.insert2("connectivity_log", null, toContentValues(log));
        // insert2 reports failure as row id -1, which becomes false here.
        return rowId != -1;
    }

    public static ContentValues toContentValues(ConnectivityLog log) {
        ContentValues values = new ContentValues();

        values.put("ts", log.getTs());
        values.put("conn_medium", log.getConnMedium());
        values.put("conn_type", log.getConnType());
        values.put("conn_status", log.getConnStatus());

        return values;
    }

    public static ConnectivityLog fromCursor(Cursor cursor) {
        return new ConnectivityLog(
                cursor.getLong(cursor.getColumnIndex("ts")),
                cursor.getInt(cursor.getColumnIndex("conn_medium")),
                cursor.getInt(cursor.getColumnIndex("conn_type")),
                cursor.getInt(cursor.getColumnIndex("conn_status"))
        );
    }
}
