/*
 * Describes a user's subscription to a plan: its period, live and bot session counts, status, the
 * catalogue, category and product it belongs to, and its plan type, which Trend.isTopicLocked
 * switches on. Besides the plain fields, two methods look up the plan through PlanManager by plan
 * id. One decides whether live sessions are locked, and the other picks the label shown under the
 * practice-with-expert button. Both treat a plan with 9999 live sessions as unlimited and test
 * whether completed sessions have reached the plan's count.
 */
package com.dordavia.sling.model;

import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.database.PlanManager;
import com.dordavia.sling.util.StringUtils;

public class UserPlanSubscription{

    private String userName;
    private int planId;
    private long subscriptionStartTs;
    private long subscriptionExipryTs;
    private int completedLiveSessionCount;
    private int completedBotSessionCount;
    private int userPlanSubscriptionStatus;
    private int catalogueId;
    private int categoryId;
    private int productId;
    private boolean isRenewal;
    private int planTypeId;

    public UserPlanSubscription(String userName, int planId, long subscriptionStartTs,
                                long subscriptionExipryTs, int completedLiveSessionCount, int completedBotSessionCount,
                                int userPlanSubscriptionStatus, int catalogueId, int categoryId, int productId, boolean isRenewal, int planTypeId) {
        this.userName = userName;
        this.planId = planId;
        this.subscriptionStartTs = subscriptionStartTs;
        this.subscriptionExipryTs = subscriptionExipryTs;
        this.completedLiveSessionCount = completedLiveSessionCount;
        this.completedBotSessionCount = completedBotSessionCount;
        this.userPlanSubscriptionStatus = userPlanSubscriptionStatus;
        this.catalogueId = catalogueId;
        this.categoryId = categoryId;
        this.productId = productId;
        this.planTypeId = planTypeId;
        setIsRenewal(isRenewal);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getPlanId() {
        return planId;
    }

    public void setPlanId(int planId) {
        this.planId = planId;
    }

    public long getSubscriptionStartTs() {
        return subscriptionStartTs;
    }

    public void setSubscriptionStartTs(long subscriptionStartTs) {
        this.subscriptionStartTs = subscriptionStartTs;
    }

    public long getSubscriptionExipryTs() {
        return subscriptionExipryTs;
    }

    public void setSubscriptionExipryTs(long subscriptionExipryTs) {
        this.subscriptionExipryTs = subscriptionExipryTs;
    }

    public int getCompletedLiveSessionCount() {
        // A stored -1 is reported as 0, so comparisons against a plan's session count see no
        // sessions used. Other values, including other negatives, pass through unchanged.
        if(completedLiveSessionCount == -1){
            return 0;
        }
        else{
            return completedLiveSessionCount;
        }
    }

    public void setCompletedLiveSessionCount(int completedLiveSessionCount) {
        this.completedLiveSessionCount = completedLiveSessionCount;
    }

    public int getCompletedBotSessionCount() {
        return completedBotSessionCount;
    }

    public void setCompletedBotSessionCount(int completedBotSessionCount) {
        this.completedBotSessionCount = completedBotSessionCount;
    }

    public int getUserPlanSubscriptionStatus() {
        return userPlanSubscriptionStatus;
    }

    public void setUserPlanSubscriptionStatus(int userPlanSubscriptionStatus) {
        this.userPlanSubscriptionStatus = userPlanSubscriptionStatus;
    }

    public int getCatalogueId() {
        return catalogueId;
    }

    public void setCatalogueId(int catalogueId) {
        this.catalogueId = catalogueId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public boolean isRenewal() {
        return isRenewal;
    }

    public void setIsRenewal(boolean isRenewal) {
        this.isRenewal = isRenewal;
    }

    public int getPlanTypeId() {
        return planTypeId;
    }

    public void setPlanTypeId(int planTypeId) {
        this.planTypeId = planTypeId;
    }

    /**
     * Returns false when the plan is not found or is unlimited. Otherwise sessions count as used
     * up when the completed count reaches the plan's number or the plan allows none. Used-up
     * sessions lock outside expert mode, and in expert mode only when PlanManager lists available
     * plans. For example, with a 3-session plan and 3 completed, the result is locked when not in
     * expert mode, and open in expert mode when no plans are available.
     */
    public boolean isLiveSessionLocked(final boolean isInExpertMode) {
        Plan currentPlan = PlanManager.getInstance().getPlan(getPlanId());
        if(currentPlan != null){
            // 9999 live sessions means unlimited
            if(currentPlan.getNoOfLiveSessions() == 9999){
                return false;
            }
            boolean heroSessionsUsedUp = getCompletedLiveSessionCount() >= currentPlan.getNoOfLiveSessions() || currentPlan.getNoOfLiveSessions() == 0;
            if (heroSessionsUsedUp) {
                if (!isInExpertMode) {
                    return true;
                } else {
                    if (!PlanManager.getInstance().getAvailablePlans().isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Labels come from the catalogue configuration; a blank or missing label, or a missing
     * configuration, becomes an empty string. An unknown or unlimited plan also gives empty text.
     */
    public String getPracticeWithExpertButtonSubText(final boolean isInExpertMode) {
        Plan currentPlan = PlanManager.getInstance().getPlan(getPlanId());
        String subText = "";
        if(currentPlan != null){
            if(currentPlan.getNoOfLiveSessions() == 9999){
                return subText;
            }
            String topupSessionLabel = "";
            String trialSessionLabel = "";
            String paidSessionLabel = "";
            CatalogueConfiguration catalogueConfiguration = SubscriptionController.getInstance().getCatalogueConfiguration();
            if(catalogueConfiguration != null){
                topupSessionLabel = StringUtils.isNotBlank(catalogueConfiguration.getTopupSessionLabel()) ? catalogueConfiguration.getTopupSessionLabel() : "";
                trialSessionLabel = StringUtils.isNotBlank(catalogueConfiguration.getTrialSessionLabel()) ? catalogueConfiguration.getTrialSessionLabel() : "";
                paidSessionLabel = StringUtils.isNotBlank(catalogueConfiguration.getPaidSessionLabel()) ? catalogueConfiguration.getPaidSessionLabel() : "";
            }
            // A plan with zero sessions is already used up here, since any completed count of 0 or
            // more reaches it.
            boolean heroSessionsUsedUp = getCompletedLiveSessionCount() >= currentPlan.getNoOfLiveSessions();
            // In expert mode the text is empty when no plans are available. Otherwise it is the
            // top-up label once sessions are used up and the trial label before; for example, 1 of
            // 2 sessions done gives the trial label.
            if (isInExpertMode) {
                if(PlanManager.getInstance().getAvailablePlans().isEmpty()) return subText;
                subText = heroSessionsUsedUp ? topupSessionLabel : trialSessionLabel;
            } else {
                // Outside expert mode the paid label replaces the trial label once sessions are
                // used up; the extra zero test changes the result only when the stored count is
                // negative.
                subText = heroSessionsUsedUp || currentPlan.getNoOfLiveSessions() == 0 ? paidSessionLabel : trialSessionLabel;
            }
        }

        return subText;
    }
}
