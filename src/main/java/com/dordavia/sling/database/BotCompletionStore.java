package com.dordavia.sling.database;

import com.dordavia.sling.model.UserBotScript;

/**
 * Shared single entry point over one UserBotScriptDao: the started and completed state of each
 * user's bot scripts. The user is given by user name, which is the key of user_bot_script.
 */
public class BotCompletionStore {
    private static final BotCompletionStore INSTANCE = new BotCompletionStore();

    private UserBotScriptDao userBotScriptDao;

    private BotCompletionStore() {
        userBotScriptDao = new UserBotScriptDao();
    }

    public static BotCompletionStore getInstance() {
        return INSTANCE;
    }

    public void markBotStarted(UserBotScript userBotScript) {
        userBotScriptDao.markStarted(userBotScript);
    }

    public void markBotCompleted(UserBotScript userBotScript) {
        userBotScriptDao.markCompleted(userBotScript);
    }

    public UserBotScript getUserBotScript(String userName, String scriptName) {
        return userBotScriptDao.getScript(userName, scriptName);
    }

    /**
     * The session id of the script's row, or -1 when it has none. It also keys the script's
     * conversations and scores.
     */
    public long getSessionId(UserBotScript userBotScript) {
        return userBotScriptDao.getSessionId(userBotScript);
    }

    public long getCompletionId(UserBotScript userBotScript) {
        return getSessionId(userBotScript);
    }

    /**
     * Scripts of topics other than topicId that the user has completed; -1 counts every topic.
     */
    public int getCompletedBotCount(String userName, int topicId) {
        return userBotScriptDao.countCompletedScripts(userName, topicId);
    }

    public int getAttemptedCount(String userName, int topicId) {
        return userBotScriptDao.countStartedScripts(userName, topicId);
    }

    public boolean hasCompletedBot(String userName, int topicId) {
        return getCompletedBotCount(userName, topicId) > 0;
    }
}
