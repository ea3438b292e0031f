/*
 * Represents one topic entry in a list of items: a live topic, a test or learn bot script, or a
 * separator. It is built either from JSON through the Gson names or from one of two constructors.
 * Its main logic decides whether the topic is locked. Both isTrendLocked variants fetch a
 * subscription from SubscriptionController and pass it to isTopicLocked. That method combines the
 * subscription's plan type, the entry's own lock flag and the product plans known to
 * ProductManager2. Flags are stored as ints, where only 1 means set.
 */
package com.dordavia.sling.model;

import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.database.ProductManager2;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Trend implements Item, Serializable {
    @SerializedName("topic")
    private String trendTopic;
    @SerializedName("count")
    private int topicCount;
    @SerializedName("isTestBot")
    private int isTestBot;
    @SerializedName("isLearnBot")
    private int isLearnBot;
    @SerializedName("isSeparator")
    private int isSeparator;
    @SerializedName("trendId")
    private int trendId;
    @SerializedName("isLockedTrend")
    int isLockedTrend;
    @SerializedName("sortKey")
    private int sortKey;
    @SerializedName("botFileName")
    private String botFileName;
    @SerializedName("isExpertEnabled")
    private boolean isExpertEnabled;
    /**
     * No constructor argument feeds this in the seven-argument constructor, so it stays 0 there
     * unless setChapterId is called.
     */
    private long chapterId;

    private static final String TAG = "Trend";
    public static final int TYPE_BOT_TEST = 0;
    public static final int TYPE_BOT_LEARN = 1;
    public static final int TYPE_LIVE = 2;
    public static final int TYPE_BOT_SEPERATOR = 3;

    /**
     * Leaves isLearnBot, isSeparator, chapterId and isExpertEnabled at 0 or false, so here
     * isBotTrend depends only on isTestBot.
     */
    public Trend(final int trendId, final String trendTopic, final int topicCount, final int isTestBot, final String filName, final int isLocked, final int sortKey) {
        this.trendTopic = trendTopic;
        this.topicCount = topicCount;
        this.botFileName = filName;
        this.isTestBot = isTestBot;
        this.isLockedTrend = isLocked;
        this.trendId = trendId;
        this.sortKey = sortKey;
    }

    /**
     * Takes every kind flag and the chapter, but no topic count, so topicCount stays 0.
     */
    public Trend(int trendId, String trendTopic, int isLockedTrend, int isLearnBot, int isTestBot, int isSeparator, String filePath, long chapterId, int sortKey, boolean isExpertEnabled) {
        this.isLockedTrend = isLockedTrend;
        this.trendTopic = trendTopic;
        this.isLearnBot = isLearnBot;
        this.isTestBot = isTestBot;
        this.isSeparator = isSeparator;
        this.botFileName = filePath;
        this.trendId = trendId;
        this.chapterId = chapterId;
        this.sortKey = sortKey;
        this.isExpertEnabled = isExpertEnabled;
    }

    /**
     * Checks against whatever subscription SubscriptionController reports as active; that may be
     * null, which isTopicLocked handles.
     */
    public boolean isTrendLocked(){
        return isTopicLocked(SubscriptionController.getInstance().getActiveSubscription());
    }

    /**
     * Same check, but against the subscription matched to the given category, catalogue and
     * product ids.
     */
    public boolean isTrendLocked(final int categoryId, final int catalogueId, final int productId){
        return isTopicLocked(SubscriptionController.getInstance().findSubscription(categoryId, catalogueId, productId));
    }



    /**
     * Starts locked and unlocks only in the branches below.
     */
    public boolean isTopicLocked(UserPlanSubscription activeSubscription) {
        boolean isTopicLocked = true;
        if (activeSubscription != null) {
            // lock rules depend on the plan type of the subscription
            switch (activeSubscription.getPlanTypeId()) {
                // Plan type 1 defers to the entry's own flag, so an entry with isLockedTrend 1
                // stays locked.
                case 1:
                    isTopicLocked = isLocked();
                    break;
                // Plan type 4 opens bot entries. Other entries open only when ProductManager2
                // finds a product plan with id 3.
                case 4:
                    if (isBotTrend()) {
                        isTopicLocked = false;
                    } else {
                        isTopicLocked = ProductManager2.getInstance().findProductPlan(3) == null;
                    }
                    break;
                // Plan type 2 opens every entry.
                case 2:
                    isTopicLocked = false;
                    break;
                // Plan type 3 mirrors type 4: non-bot entries open, while bot entries open only
                // when a subscription is active and a product plan with id 4 exists.
                case 3:
                    if (!isBotTrend()) {
                        isTopicLocked = false;
                    } else if (SubscriptionController.getInstance().hasActiveSubscription()) {
                        isTopicLocked = ProductManager2.getInstance().findProductPlan(4) == null;
                    } else {
                        isTopicLocked = true;
                    }
                    break;
                // Any other plan type keeps the entry locked.
                default:
                    isTopicLocked = true;
            }
        } else if (isBotTrend()){
            isTopicLocked = isLocked();
        }

        return isTopicLocked;
    }

    public long getChapterId() {
        return chapterId;
    }

    /**
     * Takes an int although the field is a long; the value is widened on assignment.
     */
    public void setChapterId(int chapterId) {
        this.chapterId = chapterId;
    }

    public String getBotFileName() {
        return botFileName;
    }

    public void setBotFileName(String botFileName) {
        this.botFileName = botFileName;
    }

    /**
     * Counts as a bot only when the test or learn flag is exactly 1; a value such as 2 does not
     * count.
     */
    public boolean isBotTrend() {
        return (isTestBot == 1 || isLearnBot == 1);
    }

    public int getIsTestBot() {
        return isTestBot;
    }

    public void setIsTestBot(int isTestBot) {
        this.isTestBot = isTestBot;
    }

    public int getIsLearnBot() {
        return isLearnBot;
    }

    public void setIsLearnBot(int isLearnBot) {
        this.isLearnBot = isLearnBot;
    }

    public int getIsSeparator() {
        return isSeparator;
    }

    public void setIsSeparator(int isSeparator) {
        this.isSeparator = isSeparator;
    }

    public String getTrendTopic() {
        return trendTopic;
    }

    public void setTrendTopic(String trendTopic) {
        this.trendTopic = trendTopic;
    }

    public int getTopicCount() {
        return topicCount;
    }

    public void setTopicCount(int topicCount) {
        this.topicCount = topicCount;
    }

    /**
     * Only the stored value 1 means locked; 0 or any other value reads as unlocked.
     */
    public boolean isLocked() {
        return isLockedTrend == 1;
    }

    public void setLocked(int isLocked) {
        this.isLockedTrend = isLocked;
    }

    @Override
    public boolean isCategory() {
        return false;
    }

    public void setTrendId(int trendId) {
        this.trendId = trendId;
    }

    public int getTrendId() {
        return trendId;
    }

    public int getSortKey() {
        return sortKey;
    }

    public void setSortKey(int sortKey) {
        this.sortKey = sortKey;
    }

    public boolean isExpertEnabled() {
        return isExpertEnabled;
    }

    public void setIsExpertEnabled(boolean isExpertEnabled) {
        this.isExpertEnabled = isExpertEnabled;
    }

    /**
     * A trend id of -1 marks the walkthrough bot.
     */
    public boolean isWalkthroughBot() {
        return getTrendId() == -1;
    }
}
