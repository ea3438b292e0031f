/*
 * Stores single payment configuration rows in the fortumo_config table and loads them back by
 * config id, mapping the four columns to and from a FortumoConfig object. A lookup reads only the
 * first matching row.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.model.payment.FortumoConfig;

public class FortumoConfigDao extends BaseDao
{
    public void insertFortumoConfig(FortumoConfig fortumoConfig)
    {
        ContentValues values = new ContentValues();
        values.put("fortumoConfigId", fortumoConfig.getFortumoConfigId());
        values.put("serviceId", fortumoConfig.getServiceId());
        values.put("appSecret", fortumoConfig.getAppSecret());
        values.put("productName", fortumoConfig.getProductName());

        database.insert("fortumo_config", null, values);
    }


    public FortumoConfig getFortumoConfig(int fortumoConfigId)
    {
        FortumoConfig fortumoConfig = null;

        String where = "fortumoConfigId=?";
        String[] whereArgs = {String.valueOf(fortumoConfigId)};

        // Distinct query with the id bound as a parameter; a null cursor or one with no rows
        // leaves the result null.
        Cursor cursor = database.query(true, "fortumo_config", null, where, whereArgs, null, null, null, null);

        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                fortumoConfig = readConfig(cursor);
            }
            // Closed whether or not a row was found, after readConfig has copied its values out.
            cursor.close();
        }

        return fortumoConfig;
    }

    private FortumoConfig readConfig(Cursor cursor)
    {
        // Column indexes are looked up by name, so the cursor must carry all four columns and
        // already sit on a row.
        FortumoConfig fortumoConfig = new FortumoConfig(cursor.getInt(cursor.getColumnIndex("fortumoConfigId")),
                                                        cursor.getString(cursor.getColumnIndex("serviceId")),
                                                        cursor.getString(cursor.getColumnIndex("appSecret")),
                                                        cursor.getString(cursor.getColumnIndex("productName")));
        return fortumoConfig;
    }

}
