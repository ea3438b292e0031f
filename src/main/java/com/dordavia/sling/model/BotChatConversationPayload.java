/*
 * Flattens a BotChatConversation into plain fields. Enums become their ordinal ints, and each
 * Answer is wrapped in an AnswerPayload. All copying happens in the constructor, and the class has
 * no other methods. Several flags are written twice under two names, such as
 * isEntryPointForNewTest and entryPointForNewTest, with the same value.
 */
package com.dordavia.sling.model;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;

public class BotChatConversationPayload {
    static String TAG = BotChatConversationPayload.class.getSimpleName();

    private long id;
    private String text;
    private long timeStamp;
    private int responseType;
    /**
     * Starts empty, so a bubble with no answers yields an empty list rather than null.
     */
    private ArrayList<AnswerPayload> answers = new ArrayList();
    private int optionsCount;
    private int groupid;
    private String from = UtterApp.appContext.getResources().getString(R.string.lbl_name_bot);
    private double delay;
    private int questionsCount;
    private int nextBubbleId;
    private boolean isExitPoint;
    private boolean isEntryPointForNewTest;
    private int score;
    private String fileId;
    private String filename;
    private String mediaUrl;
    private int answerType;
    private ArrayList<String> correctResponses = new ArrayList<String>();
    private ArrayList<String> acceptedIncorrectResponses = new ArrayList<String>();
    private int nextErrorBubbleId;
    private boolean isEntryPointForNewBot;
    private boolean exitPoint;
    private boolean entryPointForNewTest;
    private boolean entryPointForNewBot;
    private int audioState = 0;
    private String scoreBasedNextBubblesId="";

    public BotChatConversationPayload(BotChatConversation bubble) {
        this.id = bubble.getId();
        this.text = bubble.getText();
        this.timeStamp = bubble.getTimeStamp();
        // Requires a non-null responseType, since ordinal() is called on it directly; answerType
        // below is the only enum guarded against null.
        this.responseType = bubble.getResponseType().ordinal();
        this.optionsCount = bubble.getOptionsCount();

        if (bubble.getAnswers() != null) {
            for (Answer ans : bubble.getAnswers()) {
                this.answers.add(new AnswerPayload(ans));

            }
        }

        this.groupid = bubble.getGroupid();
        this.nextBubbleId = bubble.getNextBotChatConversationId();
        this.from = bubble.getFrom();
        this.mediaUrl = bubble.getMediaUrl();
        this.delay = bubble.getDelay();
        this.questionsCount = bubble.getQuestionsCount();
        this.filename = bubble.getNextFileName();

        // Both exit-point fields are set to false whatever the bubble's isExitPoint returns.
        this.isExitPoint = false;
        this.exitPoint = false;
        this.isEntryPointForNewTest = bubble.isEntryPointForNewTest();
        this.entryPointForNewTest = bubble.isEntryPointForNewTest();


        this.isEntryPointForNewBot = bubble.isEntryPointForNewBot();
        this.entryPointForNewBot = bubble.isEntryPointForNewBot();
        this.nextErrorBubbleId = bubble.getNextErrorBubbleId();
        this.fileId = bubble.getFileId();
        this.score = bubble.getScore();

        this.audioState = 0;

        // A missing answer type is written as 0.
        if(bubble.getAnswerType() == null) {
            this.answerType = 0;
        } else {
            this.answerType = bubble.getAnswerType().ordinal();
        }

        // Any value that isNullOrEmpty accepts is replaced with an empty string; otherwise the
        // bubble's value is copied as is.
        if(StringUtils.isNullOrEmpty(bubble.getScoreBasedNextBubblesId()))
            this.scoreBasedNextBubblesId = "";
        else
            this.scoreBasedNextBubblesId = bubble.getScoreBasedNextBubblesId();


        // A non-empty list is shared with the bubble by reference, not copied; a null or empty one
        // is replaced with a fresh empty list, and the same holds for acceptedIncorrectResponses.
        if(bubble.getCorrectResponses()!= null && !bubble.getCorrectResponses().isEmpty()) {
            this.correctResponses = bubble.getCorrectResponses();
        } else {
            this.correctResponses = new ArrayList<String>();
        }

        if(bubble.getAcceptedIncorrectResponses()!= null && !bubble.getAcceptedIncorrectResponses().isEmpty()) {
            this.acceptedIncorrectResponses = bubble.getAcceptedIncorrectResponses();
        } else {
            this.acceptedIncorrectResponses = new ArrayList<String>();
        }
    }
}
