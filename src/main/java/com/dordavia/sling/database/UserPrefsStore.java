/*
 * Reads and writes one user's preferences in the user_prefs table, keyed by the name column.
 * getUserPrefs starts from a new UserPrefs for that name and overwrites its fields from the first
 * matching row, so a user without a row keeps the constructor's defaults. saveUserPrefs writes
 * every field back with replace2. The two methods use the same column list; a column added to only
 * one of them is either never stored or never read back.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.model.UserPrefs;

/**
 * One user_prefs row per user name. Booleans are stored as 1 or 0.
 */
public class UserPrefsStore extends BaseDao {
    private static final UserPrefsStore INSTANCE = new UserPrefsStore();

    private UserPrefsStore() {
        super();
    }

    public static UserPrefsStore getInstance() {
        return INSTANCE;
    }

    /**
     * Never null: a user with no stored row gets one with the defaults.
     */
    public UserPrefs getUserPrefs(String userName) {
        // The defaults come from the UserPrefs constructor; the fields are overwritten only when a
        // row is found.
        UserPrefs userPrefs = new UserPrefs(userName);
        if (userName == null) {
            // A null name skips the query and returns the defaults with a null name, which
            // saveUserPrefs will refuse to store.
            return userPrefs;
        }
        Cursor cursor = database.query2(true, "user_prefs", null, "name=?", new String[]{userName},
                null, null, null, null);
        if (cursor != null) {
            // Only the first matching row is read.
            if (cursor.moveToFirst()) {
                // This column and several others are passed to their setters as raw ints; the
                // columns read with == 1 become booleans, so any value other than 1 reads as
                // false.
                userPrefs.setIsFreeSessionsInfoSeen(cursor.getInt(cursor.getColumnIndex("isFreeSessionsInfoSeen")));
                userPrefs.setCatalogueDataTS(cursor.getLong(cursor.getColumnIndex("catalogueDataTS")));
                userPrefs.setTranslationLanguageCode(cursor.getString(cursor.getColumnIndex("translationLanguageCode")));
                userPrefs.setIsDefaultTranslationLanguageSet(cursor.getInt(cursor.getColumnIndex("isDefaultTranslationLanguageSet")));
                userPrefs.setIsUserCatalogueSubscription(cursor.getInt(cursor.getColumnIndex("isUserCatalogueSubscription")));
                userPrefs.setIsExpertChatEnabled(cursor.getInt(cursor.getColumnIndex("isExpertChatEnabled")));
                userPrefs.setUtterLiveChatEnabled(cursor.getInt(cursor.getColumnIndex("isUtterLiveChatEnabled")) == 1);
                userPrefs.setPaidUser(cursor.getInt(cursor.getColumnIndex("isPaidUser")) == 1);
                userPrefs.setPaidUserEver(cursor.getInt(cursor.getColumnIndex("isPaidUserEver")) == 1);
                userPrefs.setUtterNotificationsEnabled(cursor.getInt(cursor.getColumnIndex("isUtterNotificationsEnabled")) == 1);
                userPrefs.setShowShareDialog(cursor.getInt(cursor.getColumnIndex("showShareDialog")) == 1);
                userPrefs.setPostPaymentBotCount(cursor.getInt(cursor.getColumnIndex("postPaymentBotCount")));
                userPrefs.setIsShareDialogEnabled(cursor.getInt(cursor.getColumnIndex("isShareDialogEnabled")) == 1);
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }
        return userPrefs;
    }

    /**
     * Replaces the user's row; a prefs object without a user name is not stored.
     */
    public boolean saveUserPrefs(UserPrefs userPrefs) {
        ContentValues values = new ContentValues();
        // The name column is the key that getUserPrefs matches on.
        values.put("name", userPrefs.getName());
        values.put("isFreeSessionsInfoSeen", userPrefs.getIsFreeSessionsInfoSeen());
        values.put("catalogueDataTS", userPrefs.getCatalogueDataTS());
        values.put("translationLanguageCode", userPrefs.getTranslationLanguageCode());
        values.put("isDefaultTranslationLanguageSet", userPrefs.getIsDefaultTranslationLanguageSet());
        values.put("isUserCatalogueSubscription", userPrefs.getIsUserCatalogueSubscription());
        values.put("isExpertChatEnabled", userPrefs.getIsExpertChatEnabled());
        // Booleans are written as 1 or 0, which matches the == 1 check in getUserPrefs.
        values.put("isUtterLiveChatEnabled", userPrefs.isUtterLiveChatEnabled() ? 1 : 0);
        values.put("isPaidUser", userPrefs.isPaidUser() ? 1 : 0);
        values.put("isPaidUserEver", userPrefs.isPaidUserEver() ? 1 : 0);
        values.put("isUtterNotificationsEnabled", userPrefs.isUtterNotificationsEnabled() ? 1 : 0);
        values.put("showShareDialog", userPrefs.showShareDialog() ? 1 : 0);
        values.put("postPaymentBotCount", userPrefs.getPostPaymentBotCount());
        values.put("isShareDialogEnabled", userPrefs.isShareDialogEnabled() ? 1 : 0);
        // Because of the short circuit, replace2 is not called when the name is null, and false is
        // returned; the values are still built first.
        return userPrefs.getName() != null && database.replace2("user_prefs", null, values) != -1;
    }
}
