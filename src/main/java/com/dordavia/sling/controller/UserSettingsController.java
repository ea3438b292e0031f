/*
 * Reads and writes single preference values for whoever is the session user at the time of the
 * call, so results change when that user changes. Integer-backed flags store true as 1 and false
 * as 0, and read back as true only when the stored value is exactly 1. Other flags go through
 * boolean accessors on UserPrefs. Getters take no lock, so a read can run alongside a setter.
 */
package com.dordavia.sling.controller;

import com.dordavia.sling.database.UserPrefsStore;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.model.UserPrefs;
import com.dordavia.sling.util.StringUtils;

/**
 * Per-user settings kept in UserPrefsStore. Every method looks up the UserPrefs of the current
 * session user name afresh. Each setter changes one field and saves the whole object back, so
 * every other field is written as it was when loaded; the setters are synchronized, so that two
 * threads' setters don't undo each other's change.
 */
@Deprecated
public class UserSettingsController {

    /**
     * Eager singleton with no fields, so nothing is cached between calls; every call goes to the
     * store.
     */
    private static final UserSettingsController instance = new UserSettingsController();
    public static UserSettingsController getInstance() {
        return instance;
    }


    private UserSettingsController(){

    }

    /**
     * Each method dereferences the returned UserPrefs directly, so the store must return an object
     * for the session user name.
     */
    public long getCatalogueDataTimestamp() {
        return UserPrefsStore.getInstance().getUserPrefs(UserSession.getInstance().getUserName()).getCatalogueDataTS();
    }

    /**
     * All setters synchronize on this single instance, so they share one lock and run one at a
     * time.
     */
    public synchronized void setCatalogueDataTimestamp(long timestamp) {
        UserPrefsStore prefsStore = UserPrefsStore.getInstance();
        UserPrefs userPrefs = prefsStore.getUserPrefs(UserSession.getInstance().getUserName());
        userPrefs.setCatalogueDataTS(timestamp);
        prefsStore.saveUserPrefs(userPrefs);
    }

    public synchronized void setFreeSessionsInfoSeen(boolean value) {
        UserPrefsStore prefsStore = UserPrefsStore.getInstance();
        UserPrefs userPrefs = prefsStore.getUserPrefs(UserSession.getInstance().getUserName());
        // true is stored as 1 and false as 0.
        userPrefs.setIsFreeSessionsInfoSeen(value ? 1 : 0);
        prefsStore.saveUserPrefs(userPrefs);
    }


    /**
     * The code is stored as given; the two readers below decide how a null or empty value is
     * treated.
     */
    public synchronized void setTranslationLanguageCode(String code) {
        UserPrefsStore prefsStore = UserPrefsStore.getInstance();
        UserPrefs userPrefs = prefsStore.getUserPrefs(UserSession.getInstance().getUserName());
        userPrefs.setTranslationLanguageCode(code);
        prefsStore.saveUserPrefs(userPrefs);
    }

    /**
     * Example: a stored null or "" returns "hi", and a stored "fr" returns "fr". Callers therefore
     * always get a code.
     */
    public String getTranslationLanguageCode2() {
        UserPrefsStore prefsStore = UserPrefsStore.getInstance();
        UserPrefs userPrefs = prefsStore.getUserPrefs(UserSession.getInstance().getUserName());
        if(StringUtils.isNullOrEmpty(userPrefs.getTranslationLanguageCode())){
            return "hi";
        }
        return userPrefs.getTranslationLanguageCode();
    }
    
    public synchronized void setDefaultTranslationLanguageSet(boolean value) {
        UserPrefsStore prefsStore = UserPrefsStore.getInstance();
        UserPrefs userPrefs = prefsStore.getUserPrefs(UserSession.getInstance().getUserName());
        userPrefs.setIsDefaultTranslationLanguageSet(value ? 1 : 0);
        prefsStore.saveUserPrefs(userPrefs);
    }
    
    /**
     * true only when the stored value is exactly 1.
     */
    public boolean isDefaultTranslationLanguageSet() {
        UserPrefsStore prefsStore = UserPrefsStore.getInstance();
        UserPrefs userPrefs = prefsStore.getUserPrefs(UserSession.getInstance().getUserName());
        return userPrefs.getIsDefaultTranslationLanguageSet() == 1;
    }
    
    /**
     * Stored unchanged, with no range check. isUserCatalogueSubscription treats only 1 as true, so
     * a stored 2 reads back as false.
     */
    public synchronized void setUserCatalogueSubscription(int value) {
        UserPrefsStore prefsStore = UserPrefsStore.getInstance();
        UserPrefs userPrefs = prefsStore.getUserPrefs(UserSession.getInstance().getUserName());
        userPrefs.setIsUserCatalogueSubscription(value);
        prefsStore.saveUserPrefs(userPrefs);
    }
    
    public boolean isUserCatalogueSubscription() {
        UserPrefsStore prefsStore = UserPrefsStore.getInstance();
        UserPrefs userPrefs = prefsStore.getUserPrefs(UserSession.getInstance().getUserName());
        return userPrefs.getIsUserCatalogueSubscription() == 1;
    }
    
    /**
     * Stored unchanged; as with the subscription flag, only 1 reads back as enabled.
     */
    public synchronized void setExpertChatEnabled(int value) {
        UserPrefsStore prefsStore = UserPrefsStore.getInstance();
        UserPrefs userPrefs = prefsStore.getUserPrefs(UserSession.getInstance().getUserName());
        userPrefs.setIsExpertChatEnabled(value);
        prefsStore.saveUserPrefs(userPrefs);
    }

    public boolean isExpertChatEnabled() {
        UserPrefsStore prefsStore = UserPrefsStore.getInstance();
        UserPrefs userPrefs = prefsStore.getUserPrefs(UserSession.getInstance().getUserName());
        return userPrefs.getIsExpertChatEnabled() == 1;
    }

    /**
     * Lets callers tell an explicitly stored code apart from the "hi" fallback that
     * getTranslationLanguageCode2 returns.
     */
    public boolean hasTranslationLanguageCode() {
        UserPrefsStore prefsStore = UserPrefsStore.getInstance();
        UserPrefs userPrefs = prefsStore.getUserPrefs(UserSession.getInstance().getUserName());
        return StringUtils.isNotBlank(userPrefs.getTranslationLanguageCode());
    }

    /**
     * Boolean flag written through UserPrefs's own boolean setter; isUtterLiveChatEnabled2 reads
     * it back.
     */
    public synchronized void setUtterLiveChatEnabled(boolean value) {
        UserPrefsStore prefsStore = UserPrefsStore.getInstance();
        UserPrefs userPrefs = prefsStore.getUserPrefs(UserSession.getInstance().getUserName());
        userPrefs.setUtterLiveChatEnabled(value);
        prefsStore.saveUserPrefs(userPrefs);
    }

    public boolean isUtterLiveChatEnabled2() {
        UserPrefsStore prefsStore = UserPrefsStore.getInstance();
        UserPrefs userPrefs = prefsStore.getUserPrefs(UserSession.getInstance().getUserName());
        return userPrefs.isUtterLiveChatEnabled();
    }

    /**
     * Changes only the current paid flag; setPaidUserEver writes a separate field that this call
     * does not touch.
     */
    public synchronized void setPaidUser(boolean value) {
        UserPrefsStore prefsStore = UserPrefsStore.getInstance();
        UserPrefs userPrefs = prefsStore.getUserPrefs(UserSession.getInstance().getUserName());
        userPrefs.setPaidUser(value);
        prefsStore.saveUserPrefs(userPrefs);
    }

    /**
     * Independent of setPaidUser, so the two flags can hold different values.
     */
    public synchronized void setPaidUserEver(boolean value) {
        UserPrefsStore prefsStore = UserPrefsStore.getInstance();
        UserPrefs userPrefs = prefsStore.getUserPrefs(UserSession.getInstance().getUserName());
        userPrefs.setPaidUserEver(value);
        prefsStore.saveUserPrefs(userPrefs);
    }

    /**
     * Reads the current paid flag, not the ever-paid one.
     */
    public boolean isPaidUser2() {
        UserPrefsStore prefsStore = UserPrefsStore.getInstance();
        UserPrefs userPrefs = prefsStore.getUserPrefs(UserSession.getInstance().getUserName());
        return userPrefs.isPaidUser();
    }

    public boolean isPaidUserEver2() {
        UserPrefsStore prefsStore = UserPrefsStore.getInstance();
        UserPrefs userPrefs = prefsStore.getUserPrefs(UserSession.getInstance().getUserName());
        return userPrefs.isPaidUserEver();
    }

    /**
     * Reads the field written by setUtterNotificationsEnabled.
     */
    public boolean isUtterNotificationsEnabled2() {
        UserPrefsStore prefsStore = UserPrefsStore.getInstance();
        UserPrefs userPrefs = prefsStore.getUserPrefs(UserSession.getInstance().getUserName());
        return userPrefs.isUtterNotificationsEnabled();
    }

    public synchronized void setUtterNotificationsEnabled(boolean value) {
        UserPrefsStore prefsStore = UserPrefsStore.getInstance();
        UserPrefs userPrefs = prefsStore.getUserPrefs(UserSession.getInstance().getUserName());
        userPrefs.setUtterNotificationsEnabled(value);
        prefsStore.saveUserPrefs(userPrefs);
    }

    /**
     * Writes the showShareDialog field, which is separate from the field written by
     * setShareDialogEnabled.
     */
    public synchronized void setShowShareDialog(boolean value) {
        UserPrefsStore prefsStore = UserPrefsStore.getInstance();
        UserPrefs userPrefs = prefsStore.getUserPrefs(UserSession.getInstance().getUserName());
        userPrefs.setShowShareDialog(value);
        prefsStore.saveUserPrefs(userPrefs);
    }

    public boolean isShowShareDialog() {
        UserPrefsStore prefsStore = UserPrefsStore.getInstance();
        UserPrefs userPrefs = prefsStore.getUserPrefs(UserSession.getInstance().getUserName());
        return userPrefs.showShareDialog();
    }

    /**
     * Writes the share-dialog-enabled field, which isShareDialogEnabled2 reads; isShowShareDialog
     * does not read it.
     */
    public synchronized void setShareDialogEnabled(boolean value) {
        UserPrefsStore prefsStore = UserPrefsStore.getInstance();
        UserPrefs userPrefs = prefsStore.getUserPrefs(UserSession.getInstance().getUserName());
        userPrefs.setIsShareDialogEnabled(value);
        prefsStore.saveUserPrefs(userPrefs);
    }

    public boolean isShareDialogEnabled2() {
        UserPrefsStore prefsStore = UserPrefsStore.getInstance();
        UserPrefs userPrefs = prefsStore.getUserPrefs(UserSession.getInstance().getUserName());
        return userPrefs.isShareDialogEnabled();
    }

    /**
     * Stored unchanged, with no range check.
     */
    public synchronized void setPostPaymentBotCount(int value) {
        UserPrefsStore prefsStore = UserPrefsStore.getInstance();
        UserPrefs userPrefs = prefsStore.getUserPrefs(UserSession.getInstance().getUserName());
        userPrefs.setPostPaymentBotCount(value);
        prefsStore.saveUserPrefs(userPrefs);
    }

    /**
     * Returns the last value saved by setPostPaymentBotCount for the session user.
     */
    public int getPostPaymentBotCount2() {
        UserPrefsStore prefsStore = UserPrefsStore.getInstance();
        UserPrefs userPrefs = prefsStore.getUserPrefs(UserSession.getInstance().getUserName());
        return userPrefs.getPostPaymentBotCount();
    }
}
