/*
 * Copies every field of an Answer when it is constructed, turning the answer type enum into its
 * int ordinal. The fields are set only by the constructor and have no accessors.
 */
package com.dordavia.sling.model;

/**
 * Flat copy of an Answer for BotChatConversationPayload, with the answer type as its ordinal
 * (0 when there is none).
 */
public class AnswerPayload {
    private long id;
    private String text;
    private int next;
    private int score;
    private int answerType;
    private boolean isEntryPointForNewTest;
    private int questionscount;
    private String filename;
    private String fileId;
    private boolean isEntryPointForNewBot;
    private String scoreBasedNextBubblesId;
    private int testStartBubbleId;

    /**
     * The answer must be non-null; a null answer throws NullPointerException at the first getter.
     */
    public AnswerPayload(Answer answer) {
        this.id = answer.getId();
        this.text = answer.getText();
        this.next = answer.getNext();
        this.score = answer.getScore();
        // A missing type and the first AnswerType constant both become 0; reordering the
        // AnswerType enum changes the numbers stored here.
        this.answerType = answer.getAnswerType() == null ? 0 : answer.getAnswerType().ordinal();
        this.isEntryPointForNewTest = answer.isEntryPointForNewTest();
        this.questionscount = answer.getQuestionscount();
        this.filename = answer.getFilename();
        this.fileId = answer.getFileId();
        this.isEntryPointForNewBot = answer.isEntryPointForNewBot();
        this.scoreBasedNextBubblesId = answer.getScoreBasedNextBubblesId();
        this.testStartBubbleId = answer.getTestStartBubbleId();
    }
}
