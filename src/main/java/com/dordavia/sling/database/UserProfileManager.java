/*
 * Gives the rest of the app one shared object for chat messages and their counts, backed by a
 * single ChatConversationDao created when the class loads. Each method passes its session id,
 * message id or cursor unchanged to one DAO method and returns the result. Several report names
 * differ from the DAO method they call: countApprovedMessages calls countPartiallyCorrected, and
 * countThumbsUp calls countFixed. What each count means is therefore set by the DAO query, not by
 * the name used here.
 */
package com.dordavia.sling.database;

import android.database.Cursor;

import com.dordavia.sling.model.ChatConversation;

import java.util.ArrayList;

/**
 * Shared single entry point over one ChatConversationDao: the chat messages of a session and the
 * counts that make up its session report.
 */
public class UserProfileManager {
    private static final UserProfileManager INSTANCE = new UserProfileManager();

    private ChatConversationDao conversationDao;

    private UserProfileManager() {
        conversationDao = new ChatConversationDao();
    }

    public static UserProfileManager getInstance() {
        return INSTANCE;
    }

    public int countConversations(long sessionId) {
        return conversationDao.countMessages(sessionId);
    }

    /**
     * Text, audio, image and video counts call the DAO's type one to four counters, in that order;
     * any change to the type numbering has to keep this mapping.
     */
    public int countTextMessages(long sessionId) {
        return conversationDao.countTypeOne(sessionId);
    }

    public int countAudios(long sessionId) {
        return conversationDao.countTypeTwo(sessionId);
    }

    public int countImages(long sessionId) {
        return conversationDao.countTypeThree(sessionId);
    }

    public int countVideos(long sessionId) {
        return conversationDao.countTypeFour(sessionId);
    }

    public int countApprovedMessages(long sessionId) {
        return conversationDao.countPartiallyCorrected(sessionId);
    }

    public int countDisapprovedMessages(long sessionId) {
        return conversationDao.countIncorrect(sessionId);
    }

    public int countInteractionsGraded(long sessionId) {
        // The graded count is the DAO's count of messages that are either corrected or incorrect.
        return conversationDao.countCorrectedOrIncorrect(sessionId);
    }

    public int countWordCorrections(long sessionId) {
        return conversationDao.countCorrectionWords(sessionId);
    }

    public int countThumbsUp(long sessionId) {
        return conversationDao.countFixed(sessionId);
    }

    public int countWordMeaningChecked(long sessionId) {
        return conversationDao.countTranslationWords(sessionId);
    }

    public int countWordsWritten(long sessionId) {
        return conversationDao.countWords(sessionId);
    }

    public int countSecondsSpoken(long sessionId) {
        // The result is the DAO's sum of audio durations, in whatever unit the DAO stores.
        return conversationDao.sumAudioDurations(sessionId);
    }

    public ArrayList<String> getFeedbackItems(long sessionId) {
        // The feedback items are the session's chat texts, as returned by the DAO.
        return conversationDao.getChatTexts(sessionId);
    }

    /**
     * Null when none match.
     */
    public ArrayList<ChatConversation> getConversationsFrom(long sessionId, int status, int chatFrom) {
        // Callers have to check for null before iterating, because an empty result comes back as
        // null, not as an empty list.
        return conversationDao.getConversationsByStatus(sessionId, status, chatFrom);
    }

    /**
     * Null when none match.
     */
    public ArrayList<ChatConversation> getConversations(long sessionId, int status) {
        return conversationDao.getPendingConversations(sessionId, status);
    }

    public boolean conversationExists(long msgId) {
        return conversationDao.hasMessage(msgId);
    }

    public int getConversationType(Cursor cursor) {
        return conversationDao.getType(cursor);
    }
}
