/*
 * Keeps the signed-in user's user_catalogue rows in a map keyed by catalogue id. The map stays
 * null until the first getUserCatalogue or reload, which rebuilds it from the table.
 * saveUserCatalogue writes through replace2 and updates the map only after a successful write, and
 * only if the map is already loaded. The three methods are synchronized on the instance, so none
 * of them reads the map while reload is filling it.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.model.catalogue.UserCatalogue;

import java.util.HashMap;

/**
 * The current user's user_catalogue rows, kept in memory by catalogue id. reload reads them again,
 * for example after the user or the catalogues change.
 */
public class UserCatalogueStore extends BaseDao {
    private static final UserCatalogueStore INSTANCE = new UserCatalogueStore();

    /**
     * Null means not yet loaded; an empty map means it was loaded and either nobody is signed in
     * or the user has no rows.
     */
    private HashMap<Integer, UserCatalogue> userCatalogues;

    private UserCatalogueStore() {
        super();
    }

    public static UserCatalogueStore getInstance() {
        return INSTANCE;
    }

    public synchronized void reload() {
        // The new map is assigned before the sign-in check, so a reload with nobody signed in
        // leaves an empty map rather than the previous user's rows.
        userCatalogues = new HashMap<>();
        String userName = UserSession.getInstance().getUserName();
        if (userName == null) {
            return;
        }
        Cursor cursor = database.query2(false, "user_catalogue", null, "userName=?", new String[]{userName},
                null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                UserCatalogue userCatalogue = new UserCatalogue(cursor.getString(cursor.getColumnIndex("userName")),
                        cursor.getInt(cursor.getColumnIndex("catalogueId")),
                        cursor.getInt(cursor.getColumnIndex("isCatalogueLocked")));
                // If two rows share a catalogue id, the later row replaces the earlier one.
                userCatalogues.put(userCatalogue.getCatalogueId(), userCatalogue);
            }
            cursor.close();
        }
    }

    /**
     * Null when the current user has no row for the catalogue.
     */
    public synchronized UserCatalogue getUserCatalogue(int catalogueId) {
        if (userCatalogues == null) {
            // Loaded lazily on first use, so a later change of user still needs an explicit
            // reload.
            reload();
        }
        return userCatalogues.get(catalogueId);
    }

    public synchronized boolean saveUserCatalogue(UserCatalogue userCatalogue) {
        ContentValues values = new ContentValues();
        values.put("userName", userCatalogue.getUserName());
        values.put("catalogueId", userCatalogue.getCatalogueId());
        values.put("isCatalogueLocked", userCatalogue.getIsCatalogueLocked());
        boolean saved = database.replace2("user_catalogue", null, values) != -1;
        // When the map is not loaded, it is left alone, because the next load reads the saved row
        // from the table anyway.
        if (saved && userCatalogues != null) {
            userCatalogues.put(userCatalogue.getCatalogueId(), userCatalogue);
        }
        return saved;
    }
}
