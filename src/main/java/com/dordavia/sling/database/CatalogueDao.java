/*
 * Maps Catalogue objects to and from the catalogue table, and reads the catalogues linked to the
 * current UserSession user name through user_catalogue. Inserts build one ContentValues row per
 * catalogue and leave catalogueId out when it is not positive, so the database assigns it. Reads
 * run a query, walk the cursor and turn each row into a Catalogue with cursorToCatalogue. Deletes
 * take a comma-separated id string. The flag setter reads a catalogue, changes it and writes it
 * back through insertCatalogue.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.model.catalogue.Catalogue;

import java.util.ArrayList;
import java.util.List;

public class CatalogueDao extends BaseDao {
    private static final String TAG = CategoryDao.class.getSimpleName();

    public CatalogueDao() {
        super();
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails. Three
     * flags become 1 or 0 here, while isCoupon and isCatalogueSubscription are put exactly as
     * their getters return them.
     */
    public long insertCatalogue(Catalogue catalogue) {
        ContentValues values = new ContentValues();
        if (catalogue.getCatalogueId() > 0) {
            values.put("catalogueId", catalogue.getCatalogueId());
        }
        values.put("catalogueName", catalogue.getCatalogueName());
        values.put("catalogueDescription", catalogue.getCatalogueDescription());
        values.put("isPremiumCatalogue", catalogue.isPremiumCatalogue() ? 1 : 0);
        values.put("isCoupon", catalogue.getIsCoupon());
        values.put("imageURL", catalogue.getImageURL());
        values.put("thumbnailURL", catalogue.getThumbnailURL());
        values.put("logoURL", catalogue.getLogoURL());
        values.put("categoryViewId", catalogue.getCategoryViewId());
        values.put("isAllPaid", catalogue.isAllPaid() ? 1 : 0);
        values.put("isCatalogueSubscription", catalogue.isCatalogueSubscription());
        values.put("sortKey", catalogue.getSortKey());
        values.put("isAutoBotDownload", catalogue.isAutoBotDownload()? 1 : 0);
        values.put("isBotsFetchListRequired", catalogue.isBotsFetchListRequired()? 1 : 0);
        values.put("unlockExpertBotCount", catalogue.getUnlockExpertBotCount());
        long id = database.insert(
                "catalogue",
                null,
                values);
        return id;
    }

    /**
     * Uses the same column mapping as insertCatalogue for each element. Insert results are not
     * checked, so a failed row does not stop the rest, and an empty list writes nothing.
     */
    public void insertCatalogues(List<Catalogue> catalogues) {
        for(Catalogue catalogue: catalogues) {
            ContentValues values = new ContentValues();
            if (catalogue.getCatalogueId() > 0) {
                values.put("catalogueId", catalogue.getCatalogueId());
            }
            values.put("catalogueName", catalogue.getCatalogueName());
            values.put("catalogueDescription", catalogue.getCatalogueDescription());
            values.put("isPremiumCatalogue", catalogue.isPremiumCatalogue() ? 1 : 0);
            values.put("isCoupon", catalogue.getIsCoupon());
            values.put("imageURL", catalogue.getImageURL());
            values.put("thumbnailURL", catalogue.getThumbnailURL());
            values.put("logoURL", catalogue.getLogoURL());
            values.put("categoryViewId", catalogue.getCategoryViewId());
            values.put("isAllPaid", catalogue.isAllPaid() ? 1 : 0);
            values.put("isCatalogueSubscription", catalogue.isCatalogueSubscription());
            values.put("sortKey", catalogue.getSortKey());
            values.put("isAutoBotDownload", catalogue.isAutoBotDownload()? 1 : 0);
            values.put("isBotsFetchListRequired", catalogue.isBotsFetchListRequired()? 1 : 0);
            values.put("unlockExpertBotCount", catalogue.getUnlockExpertBotCount());
            database.insert(
                    "catalogue",
                    null,
                    values);
        }
    }

    /**
     * Inner joins catalogue with user_catalogue on catalogueId, keeps only the current user's rows
     * and orders them by sortKey. Returns an empty list, not null, when nothing matches.
     */
    public ArrayList<Catalogue> getUserCatalogues() {
        ArrayList<Catalogue> catalogues = new ArrayList<>();
        String catalogueQuery = "select catalogue.* from catalogue,user_catalogue where catalogue.catalogueId = user_catalogue.catalogueId AND user_catalogue.userName = ? ORDER BY sortKey ASC ";
        // String.valueOf turns a null user name into the text "null", so the query still runs with
        // that text bound.
        String[] selectionArgs = {String.valueOf(UserSession.getInstance().getUserName())};
        Cursor cursor = database.rawQuery(catalogueQuery, selectionArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Catalogue catalogue;

                do {
                    catalogue = cursorToCatalogue(cursor);
                    catalogues.add(catalogue);
                } while (cursor.moveToNext());

                cursor.close();
                return catalogues;
            }
            cursor.close();
        }
        return catalogues;
    }

    /**
     * Runs the same join as getUserCatalogues plus isPremiumCatalogue = 1, so it returns a subset
     * of that list in the same sortKey order.
     */
    public ArrayList<Catalogue> getPremiumUserCatalogues() {
        ArrayList<Catalogue> catalogues = new ArrayList<>();
        String catalogueQuery = "select catalogue.* from catalogue,user_catalogue where catalogue.catalogueId = user_catalogue.catalogueId AND catalogue.isPremiumCatalogue = 1 AND user_catalogue.userName = ? ORDER BY sortKey ASC ";
        String[] selectionArgs = {String.valueOf(UserSession.getInstance().getUserName())};
        Cursor cursor = database.rawQuery(catalogueQuery, selectionArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Catalogue catalogue;

                do {
                    catalogue = cursorToCatalogue(cursor);
                    catalogues.add(catalogue);
                } while (cursor.moveToNext());

                cursor.close();
                return catalogues;
            }
            cursor.close();
        }
        return catalogues;
    }

    /**
     * Reads columns by name, so the cursor must select every catalogue column. isAutoBotDownload
     * becomes a boolean by comparing with 1, while the other flags reach the constructor as ints.
     */
    private Catalogue cursorToCatalogue(Cursor cursor) {
        Catalogue catalogue = new Catalogue(
                cursor.getInt(cursor.getColumnIndex("catalogueId")),
                cursor.getString(cursor.getColumnIndex("catalogueName")),
                cursor.getString(cursor.getColumnIndex("catalogueDescription")),
                cursor.getInt(cursor.getColumnIndex("isPremiumCatalogue")),
                cursor.getInt(cursor.getColumnIndex("isCoupon")),
                cursor.getString(cursor.getColumnIndex("imageURL")),
                cursor.getString(cursor.getColumnIndex("thumbnailURL")),
                cursor.getString(cursor.getColumnIndex("logoURL")),
                cursor.getInt(cursor.getColumnIndex("categoryViewId")),
                cursor.getInt(cursor.getColumnIndex("isAllPaid")),
                cursor.getInt(cursor.getColumnIndex("isCatalogueSubscription")),
                cursor.getInt(cursor.getColumnIndex("sortKey")),
                cursor.getInt(cursor.getColumnIndex("isAutoBotDownload")) == 1,
                cursor.getInt(cursor.getColumnIndex("isBotsFetchListRequired")),
                cursor.getInt(cursor.getColumnIndex("unlockExpertBotCount"))
        );
        return catalogue;
    }

    public void deleteCatalogues(String catalogueId){
        // Strips one leading "(" and one trailing ")" and splits on commas. For example, "(3, 7)"
        // becomes ["3", " 7"], and the loop trims these to "3" and "7".
        String[] ids = catalogueId.trim().replaceAll("^\\(|\\)$", "").split(",");
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ids[i].trim();
            // Adds one placeholder per id, so two ids give IN (?,?) and each id is bound as an
            // argument.
            placeholders.append(i == 0 ? "?" : ",?");
        }
        String sql = "DELETE FROM catalogue WHERE catalogueId IN (" + placeholders + ") ; ";
        database.execSQL(sql, ids);
    }

    /**
     * Returns null when no catalogue has this id. The id is bound as a string and compared with
     * the column.
     */
    public Catalogue getCatalogue(int catalogueId) {
        String selection = "? = catalogueId";
        String[] selectionArgs = {"" + catalogueId};
        Cursor cursor = database.query(
                true,
                "catalogue",
                null,
                selection,
                selectionArgs,
                null,
                null,
                null,
                null
        );
        Catalogue catalogue = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                catalogue = cursorToCatalogue(cursor);
            }
            cursor.close();
        }
        return catalogue;
    }

    /**
     * Reads the stored catalogue, sets the flag as 1 or 0 and passes the whole object to
     * insertCatalogue, which writes every column again with the same catalogueId. The catalogue is
     * expected to exist, since getCatalogue returns null for an unknown id.
     */
    public void setBotsFetchListRequired(int catalogueId, boolean isRequired) {
        Catalogue catalogue = getCatalogue(catalogueId);
        catalogue.setIsBotsFetchListRequired(isRequired ? 1:0);
        insertCatalogue(catalogue);
    }
}
