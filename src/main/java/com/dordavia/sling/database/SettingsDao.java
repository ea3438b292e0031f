/*
 * Keeps string settings as settings_key and settings_value rows in the setting table. Reads return
 * the first stored value for a key, writes go through replace, and hasSetting removes the rows for
 * a key.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

public class SettingsDao extends BaseDao {

    /**
     * Binds the key as a parameter compared against settings_key and returns the first matching
     * settings_value, or null when no row matches or the cursor is null.
     */
    public String getSettingValue(String key) {
        Cursor cursor = this.database.query(false, "setting",
                new String[]{"settings_value"}, "? = "
                        + "settings_key", new String[]{key}, null,
                null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String value = cursor.getString(cursor
                        .getColumnIndex("settings_value"));
                cursor.close();
                return value;
            } else {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Writes the pair with replace; true unless replace reports -1.
     */
    public boolean saveSetting(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("settings_key", key);
        values.put("settings_value", value);
        long result = this.database.replace("setting", null, values);
        return result != -1;
    }

    /**
     * Deletes the setting stored under the key; true unless the delete reports -1.
     */
    public boolean hasSetting(String key) {
        String whereClause = "?= " + "settings_key";
        String[] whereArgs = new String[]{key};
        long result = this.database.delete("setting", whereClause, whereArgs);
        return result != -1;
    }

}
