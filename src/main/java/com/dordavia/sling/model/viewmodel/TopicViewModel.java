/*
 * Maps a Trend topic, plus a caller-supplied tutor count, progress status and user score, into the
 * values a topic list row binds to: icon, lock visibility, completion badge, name color and score
 * text. Lock, bot and live flags are copied once in the constructor. isTappable is also fixed
 * there from the current subscription state and UtterApp.isDefaultUserType, so later setLocked
 * calls do not change it. The icon, badge and score getters are evaluated on each call; the score
 * also checks the subscription state at that moment.
 */
package com.dordavia.sling.model.viewmodel;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.util.UiUtils;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.UserReports;

public class TopicViewModel {
    private int topicId;
    private String name;
    private boolean isLocked;
    private boolean isBotTopic;
    private boolean isLive;
    private boolean isTestBot;
    private boolean isLearnBot;
    /**
     * -1 stands for no known status. The constructor substitutes it for a null argument, so the
     * constructor never stores null.
     */
    private Integer progressStatus = -1;
    private int liveTutorsCount;
    private boolean isTappable = true;

    private UserReports userTopicScore;

    public TopicViewModel(Trend topic,int liveTutorsCount, Integer progressStatus, UserReports userTopicScore) {
        this.topicId = topic.getTrendId();
        this.name = topic.getTrendTopic();
        this.isLocked = topic.isTrendLocked();
        this.isBotTopic = topic.isBotTrend();
        // At construction, live is always the opposite of the bot flag, though the setters can
        // later make them disagree.
        this.isLive = topic.isBotTrend() ? false : true;
        // These topic fields use 1 for true; any other value counts as false.
        this.isTestBot = topic.getIsTestBot() == 1;
        this.isLearnBot = topic.getIsLearnBot() == 1;
        this.liveTutorsCount = liveTutorsCount;
        this.progressStatus = progressStatus != null ? progressStatus : -1;
        this.userTopicScore = userTopicScore;
        isTappable = setIfTappable();
    }

    /**
     * With an active subscription, default users can tap even locked topics; without one, they can
     * tap only unlocked topics. Users who are not the default type can never tap.
     */
    private boolean setIfTappable() {
        if(SubscriptionController.getInstance().hasActiveSubscription()){
            return  UtterApp.isDefaultUserType;
        }

        return  UtterApp.isDefaultUserType && !isLocked();
    }


    public int getTopicId() {
        return topicId;
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
    }

    public boolean isBotTopic() {
        return isBotTopic;
    }

    public void setBotTopic(boolean botTopic) {
        isBotTopic = botTopic;
    }

    public boolean isLiveTopic() {
        return isLive;
    }

    public void setLive(boolean live) {
        isLive = live;
    }

    public boolean isTestBot() {
        return isTestBot;
    }

    public void setTestBot(boolean testBot) {
        isTestBot = testBot;
    }

    public boolean isLearnBot() {
        return isLearnBot;
    }

    public void setLearnBot(boolean learnBot) {
        isLearnBot = learnBot;
    }

    public Integer getProgressStatus() {
        return progressStatus;
    }

    public void setProgressStatus(Integer progressStatus) {
        this.progressStatus = progressStatus;
    }

    public int getLiveTutorsCount() {
        return liveTutorsCount;
    }

    public void setLiveTutorsCount(int liveTutorsCount) {
        this.liveTutorsCount = liveTutorsCount;
    }

    public UserReports getTopicScore() {
        return userTopicScore;
    }

    public int getTopicIconRes(){
        // Test and learn bots show the locked icon when locked or when the user is not the default
        // type. A bot topic that is neither a test nor a learn bot falls through to the final
        // default return.
        if(isBotTopic()){
              if(isTestBot())
                    return isLocked() || !UtterApp.isDefaultUserType ? R.drawable.topic_test_bot_locked_selector : R.drawable.topic_test_bot_unlocked_selector;
              else if (isLearnBot())
                    return isLocked() || !UtterApp.isDefaultUserType ? R.drawable.topic_bot_locked_selector : R.drawable.topic_bot_unlocked_selector;
        }
        else if(isLiveTopic()){
              // Live topic icons depend only on the lock flag, not on user type.
              return isLocked() ?
                          R.drawable.topic_live_locked_selector : R.drawable.topic_live_unlocked_selector;
        }

        return R.drawable.topic_bot_unlocked_selector;
    }

    public int getLockIconVisibility(){
        return isLocked() ? android.view.View.VISIBLE : android.view.View.GONE;
    }

    // progress status 1: in progress, 3: complete
    public int getCompletionStatusRes(){
        // Locked topics show no completion badge, whatever their progress.
        if(isLocked()) return -1;

        // Any status other than 1 or 3, including the -1 default, falls through to -1, meaning no
        // badge.
        switch (getProgressStatus()){
            case 1:
                return R.drawable.topic_inprogress_selector;
            case 3:
                return R.drawable.topic_complete_selector;
        }

        return -1;
    }

    public int getAvailableTutorsRes(){
        // Always returns -1, so no tutor availability resource is ever supplied.
        return -1;
    }

    public int getTopicNameColorRes(){
        // Returns a color resource id: a fixed grey when locked, otherwise a selector.
        return isLocked() ? R.color.grey_3 : R.color.trend_list_item_text_selector;
    }

    public String getTestScore(){
        // A score appears only for bot topics viewed by a default-type user with an active
        // subscription and a non-null report. It is the formatted normalized right count followed
        // by " /10"; any failed condition returns null.
        if(isBotTopic() && UtterApp.isDefaultUserType){
            if(SubscriptionController.getInstance().getActiveSubscription() != null){
                if(userTopicScore != null){
                    String stringNormalizedScore = UiUtils.formatFloat(userTopicScore.getRightCountNormalized());
                    return String.format("%s /10",stringNormalizedScore);
                }
            }
        }
        return null;
    }

    public boolean isTappable() {
        return isTappable;
    }
}
