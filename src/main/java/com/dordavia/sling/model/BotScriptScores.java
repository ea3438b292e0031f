package com.dordavia.sling.model;

import android.database.Cursor;

/**
 * The running scores of one bot session, a row of bot_script_scores. A new session starts with
 * everything at 0 and no test going on.
 */
public class BotScriptScores {
    private int score;
    private int correctAnswersCount;
    private int wrongAnswersCount;
    private int testSpecificScore;
    private boolean isTestOnGoing;
    private boolean isTestSpecificScoring;
    private int maxTestCount;
    private int testCount;
    private String scoreBasedNextBubblesId;

    public BotScriptScores() {
    }

    /**
     * Reads the row the cursor is on; the two flags are stored as 1 or 0.
     */
    public BotScriptScores(Cursor cursor) {
        this.score = cursor.getInt(cursor.getColumnIndex("score"));
        this.correctAnswersCount = cursor.getInt(cursor.getColumnIndex("correctAnswersCount"));
        this.wrongAnswersCount = cursor.getInt(cursor.getColumnIndex("wrongAnswersCount"));
        this.testSpecificScore = cursor.getInt(cursor.getColumnIndex("testSpecificScore"));
        this.isTestOnGoing = cursor.getInt(cursor.getColumnIndex("isTestOngoing")) == 1;
        this.isTestSpecificScoring = cursor.getInt(cursor.getColumnIndex("isTestSpecificScoringOn")) == 1;
        this.maxTestCount = cursor.getInt(cursor.getColumnIndex("maxTestCount"));
        this.testCount = cursor.getInt(cursor.getColumnIndex("testCount"));
        this.scoreBasedNextBubblesId = cursor.getString(cursor.getColumnIndex("scoreBasedNextBubblesId"));
    }

    public int getScore() {
        return score;
    }

    public int getCorrectAnswersCount() {
        return correctAnswersCount;
    }

    public int getWrongAnswersCount() {
        return wrongAnswersCount;
    }

    public int getTestSpecificScore() {
        return testSpecificScore;
    }

    /**
     * Counts one scored answer: above 0 is correct, 0 is wrong. The score also adds to the test
     * score while a test is going on.
     */
    public void addAnswerScore(int answerScore) {
        score += answerScore;
        if (answerScore > 0) correctAnswersCount++;
        else wrongAnswersCount++;
        if (isTestOnGoing) testSpecificScore += answerScore;
    }

    public boolean isTestOnGoing() {
        return isTestOnGoing;
    }

    public void setTestOnGoing(boolean isTestOnGoing) {
        this.isTestOnGoing = isTestOnGoing;
    }

    public boolean isTestSpecificScoring() {
        return isTestSpecificScoring;
    }

    public int getMaxTestCount() {
        return maxTestCount;
    }

    public void setMaxTestCount(int maxTestCount) {
        this.maxTestCount = maxTestCount;
    }

    public int getTestCount() {
        return testCount;
    }

    public void setTestCount(int testCount) {
        this.testCount = testCount;
    }

    public String getScoreBasedNextBubblesId() {
        return scoreBasedNextBubblesId;
    }
}
