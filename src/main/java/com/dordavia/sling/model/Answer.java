/*
 * Describes one answer option as Gson reads it from JSON. Each field is filled from the key named
 * in its @SerializedName, so changing an annotation value breaks parsing, while renaming a Java
 * field does not. JSON keys that are missing leave the defaults 0, false or null. fileId is the
 * only field with a setter; the others are fixed once parsed.
 */
package com.dordavia.sling.model;

import com.dordavia.sling.status.AnswerType;
import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped answer option of a bot bubble. A ScoreText answer with score 0 is wrong; one with
 * THUMBS_UP_SCORE is right and earns praise.
 */
public class Answer {

    /**
     * Compared with score, so the JSON must send exactly 2 for a right answer.
     */
    public static final int THUMBS_UP_SCORE = 2;

    @SerializedName("id")
    private long id;

    @SerializedName("text")
    private String text;

    @SerializedName("next")
    private int next;

    @SerializedName("score")
    private int score;

    /**
     * Null when the JSON has no answerType or an unknown one; AnswerPayload turns null into 0.
     */
    @SerializedName("answerType")
    private AnswerType answerType;

    @SerializedName("isEntryPointForNewTest")
    private boolean isEntryPointForNewTest;

    /**
     * The JSON key is all lowercase, unlike the other camel-case keys.
     */
    @SerializedName("questionscount")
    private int questionscount;

    @SerializedName("filename")
    private String filename;

    @SerializedName("fileId")
    private String fileId;

    @SerializedName("isEntryPointForNewBot")
    private boolean isEntryPointForNewBot;

    @SerializedName("scoreBasedNextBubblesId")
    private String scoreBasedNextBubblesId;

    @SerializedName("testStartBubbleId")
    private int testStartBubbleId;

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public int getNext() {
        return next;
    }

    public int getScore() {
        return score;
    }

    public AnswerType getAnswerType() {
        return answerType;
    }

    public boolean isEntryPointForNewTest() {
        return isEntryPointForNewTest;
    }

    public int getQuestionscount() {
        return questionscount;
    }

    public String getFilename() {
        return filename;
    }

    public String getFileId() {
        return fileId;
    }

    /**
     * Lets code replace the parsed file id after deserialization; the setter is public, so any
     * caller holding the Answer can change it.
     */
    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public boolean isEntryPointForNewBot() {
        return isEntryPointForNewBot;
    }

    public String getScoreBasedNextBubblesId() {
        return scoreBasedNextBubblesId;
    }

    public int getTestStartBubbleId() {
        return testStartBubbleId;
    }
}
