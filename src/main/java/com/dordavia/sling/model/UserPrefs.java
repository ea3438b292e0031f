/*
 * Holds one user's preferences as a mutable bean: the name is fixed by the constructor, while each
 * other field has its own getter and setter that store and return the value unchanged, with no
 * range or null checks.
 */
package com.dordavia.sling.model;

/**
 * One user's row of user_prefs. Fields start at the table's defaults: 0, false and no language
 * code. The is* ints are stored as they are; the booleans as 1 or 0.
 */
public class UserPrefs {
    /**
     * The only value the constructor takes and the only field without a setter, so it stays the
     * same for the life of the object.
     */
    private String name;
    private int isFreeSessionsInfoSeen;
    private long catalogueDataTS;
    /**
     * Null until set, so code reading it before a language is chosen must handle null.
     */
    private String translationLanguageCode;
    /**
     * These three flags are ints, unlike the booleans below, so their getters return the raw
     * number and a check must compare it with a value such as 1 instead of testing it directly.
     */
    private int isDefaultTranslationLanguageSet;
    private int isUserCatalogueSubscription;
    private int isExpertChatEnabled;
    /**
     * Boolean fields start false until their setters are called.
     */
    private boolean isUtterLiveChatEnabled;
    private boolean isPaidUser;
    private boolean isPaidUserEver;
    private boolean isUtterNotificationsEnabled;
    /**
     * showShareDialog and isShareDialogEnabled are separate fields with separate setters; changing
     * one leaves the other as it was.
     */
    private boolean showShareDialog;
    /**
     * A count, not a flag: it starts at 0 and its setter accepts any int, negative ones included.
     */
    private int postPaymentBotCount;
    private boolean isShareDialogEnabled;

    public UserPrefs(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getIsFreeSessionsInfoSeen() {
        return isFreeSessionsInfoSeen;
    }

    public void setIsFreeSessionsInfoSeen(int isFreeSessionsInfoSeen) {
        this.isFreeSessionsInfoSeen = isFreeSessionsInfoSeen;
    }

    public long getCatalogueDataTS() {
        return catalogueDataTS;
    }

    public void setCatalogueDataTS(long catalogueDataTS) {
        this.catalogueDataTS = catalogueDataTS;
    }

    public String getTranslationLanguageCode() {
        return translationLanguageCode;
    }

    public void setTranslationLanguageCode(String translationLanguageCode) {
        this.translationLanguageCode = translationLanguageCode;
    }

    public int getIsDefaultTranslationLanguageSet() {
        return isDefaultTranslationLanguageSet;
    }

    public void setIsDefaultTranslationLanguageSet(int isDefaultTranslationLanguageSet) {
        this.isDefaultTranslationLanguageSet = isDefaultTranslationLanguageSet;
    }

    public int getIsUserCatalogueSubscription() {
        return isUserCatalogueSubscription;
    }

    public void setIsUserCatalogueSubscription(int isUserCatalogueSubscription) {
        this.isUserCatalogueSubscription = isUserCatalogueSubscription;
    }

    public int getIsExpertChatEnabled() {
        return isExpertChatEnabled;
    }

    public void setIsExpertChatEnabled(int isExpertChatEnabled) {
        this.isExpertChatEnabled = isExpertChatEnabled;
    }

    public boolean isUtterLiveChatEnabled() {
        return isUtterLiveChatEnabled;
    }

    /**
     * Setters for the boolean fields drop the "is" prefix except setIsShareDialogEnabled, while
     * the int setters keep it, so search by field name when renaming.
     */
    public void setUtterLiveChatEnabled(boolean isUtterLiveChatEnabled) {
        this.isUtterLiveChatEnabled = isUtterLiveChatEnabled;
    }

    public boolean isPaidUser() {
        return isPaidUser;
    }

    public void setPaidUser(boolean isPaidUser) {
        this.isPaidUser = isPaidUser;
    }

    public boolean isPaidUserEver() {
        return isPaidUserEver;
    }

    public void setPaidUserEver(boolean isPaidUserEver) {
        this.isPaidUserEver = isPaidUserEver;
    }

    public boolean isUtterNotificationsEnabled() {
        return isUtterNotificationsEnabled;
    }

    public void setUtterNotificationsEnabled(boolean isUtterNotificationsEnabled) {
        this.isUtterNotificationsEnabled = isUtterNotificationsEnabled;
    }

    /**
     * Named without "is" or "get", unlike the other boolean getters, and returns the field of the
     * same name.
     */
    public boolean showShareDialog() {
        return showShareDialog;
    }

    public void setShowShareDialog(boolean showShareDialog) {
        this.showShareDialog = showShareDialog;
    }

    public int getPostPaymentBotCount() {
        return postPaymentBotCount;
    }

    public void setPostPaymentBotCount(int postPaymentBotCount) {
        this.postPaymentBotCount = postPaymentBotCount;
    }

    public boolean isShareDialogEnabled() {
        return isShareDialogEnabled;
    }

    public void setIsShareDialogEnabled(boolean isShareDialogEnabled) {
        this.isShareDialogEnabled = isShareDialogEnabled;
    }
}
