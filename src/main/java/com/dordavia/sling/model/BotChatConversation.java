/*
 * Holds one chat bubble in a bot conversation. It can be a bot prompt parsed from a script by
 * Gson, a user reply built from a tapped Answer or typed text, a locally framed media bubble, or a
 * row restored from the database through a Cursor. Each constructor fills a different subset of
 * fields and leaves the rest at Java defaults, so a caller can rely only on the fields set by the
 * path that created the object. Bubbles point to each other by numeric ids (nextBubbleId,
 * nextErrorBubbleId, testStartBubbleId), not by references. Mutable display state such as
 * playback, download and registration status lives on the same object and is changed through
 * setters.
 */
package com.dordavia.sling.model;

import android.database.Cursor;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.BotMediaManager;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.status.AnswerType;
import com.dordavia.sling.status.RegistrationStatus;
import com.dordavia.sling.status.MessageType;
import com.dordavia.sling.status.TaskStatus;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

//Discussion with the bot
public class BotChatConversation {
    /**
     * For user replies built from an Answer this is the answer's own id, so a reply and the answer
     * it came from share an id; getMap and BotChatConversationPayload both copy it.
     */
    @SerializedName("id")
    private long id;

    @SerializedName("text")
    private String text;

    @SerializedName("isEntryPointForNewTest")
    private boolean isEntryPointForNewTest;

    /**
     * Read from UtterApp.appContext at construction. This class has no no-argument constructor, so
     * Gson builds instances without running field initializers, and parsed bubbles have a null
     * from until BotScript.getBubbles sets it.
     */
    @SerializedName("from")
    private String from = UtterApp.appContext.getResources().getString(R.string.lbl_name_bot);

    @SerializedName("timeStamp")
    private long timeStamp;

    @SerializedName("questionsCount")
    private int questionsCount;

    @SerializedName("responseType")
    private MessageType responseType;

    /**
     * Stays null until Gson fills it, addAnswer creates it or setAnswers replaces it;
     * getOptionsCount counts this list rather than reading optionsCount.
     */
    @SerializedName("answers")
    private ArrayList<Answer> answers;

    @SerializedName("optionsCount")
    private int optionsCount;

    @SerializedName("isExitPoint")
    private boolean isExitPoint;

    @SerializedName("groupid")
    private int groupid;

    @SerializedName("delay")
    private double delay;

    @SerializedName("fileId")
    private String fileId;

    @SerializedName("nextBubbleId")
    private int nextBubbleId;

    @SerializedName("score")
    private int score;

    @SerializedName("answerType")
    private AnswerType answerType;

    @SerializedName("mediaUrl")
    private String mediaUrl;

    /**
     * The JSON key is "filename" while the field is nextFileName; the Answer constructor fills it
     * from answer.getFilename, and BotChatConversationPayload writes it back under a field named
     * filename.
     */
    @SerializedName("filename")
    private String nextFileName;

    @SerializedName("nextErrorBubbleId")
    private int nextErrorBubbleId;

    @SerializedName("assumedCorrectResponse")
    private String assumedCorrectResponse;

    @SerializedName("correctResponses")
    private ArrayList<String> correctResponses;

    @SerializedName("acceptedIncorrectResponses")
    private ArrayList<String> acceptedIncorrectResponses;
	
    @SerializedName("tag")
    private String tag;
	
    @SerializedName("thumbnail")
    private String thumbnail;

    @SerializedName("youtubeID")
    private String youtubeID;

    /**
     * Read and written through getMediaDownloadState and setMediaDownloadState; the Cursor
     * constructor restores it from an integer code, and codes outside 0 to 3 leave it null.
     */
    private TaskStatus audioDownloadState;

    private boolean isCustomBubble;

    //indicates new bot(an app with many bots)
    @SerializedName("isEntryPointForNewBot")
    private boolean isEntryPointForNewBot;
    /**
     * Only the Answer constructor assigns this, so it is 0 for bubbles created any other way.
     */
    private int testStartBubbleId;

    private BotMediaManager.PlaybackState audioPlayState;

    private String scoreBasedNextBubblesId;

    /**
     * isNewBubble treats null the same as unregistered, which covers instances whose field
     * initializers never ran.
     */
    private RegistrationStatus bubbleState = RegistrationStatus.unregistered;

    private BubbleTranslation bubbleTranslation;

    //call this constructor whenever bot generate tap responses to user answer
    public BotChatConversation(Answer answer) {
        // Copies routing and scoring data from the tapped answer so the reply carries where the
        // conversation goes next; timeStamp stays 0 here, while the typed-text constructors stamp
        // the current time.
        this.id = answer.getId();
        this.text = answer.getText();
        this.nextBubbleId = answer.getNext();
        this.from = "User";
        this.score = answer.getScore();
        this.answerType = answer.getAnswerType();
        // Only Recording answers make the reply an Audio bubble; every other answer type,
        // including a null one, gives None.
        this.responseType = answer.getAnswerType() == AnswerType.Recording ? MessageType.Audio :MessageType.None;
        this.isEntryPointForNewTest = answer.isEntryPointForNewTest();
        this.questionsCount = answer.getQuestionscount();
        this.nextFileName = answer.getFilename();
        this.fileId = answer.getFileId();
        this.isEntryPointForNewBot = answer.isEntryPointForNewBot();
        this.scoreBasedNextBubblesId = answer.getScoreBasedNextBubblesId();
        this.testStartBubbleId = answer.getTestStartBubbleId();
    }

    public BotChatConversation(long id, String fileid) {
        // Only id and fileId are set; from still gets the bot label from its initializer, and
        // responseType and answerType stay null.
        this.id = id;
        this.fileId = fileid;
    }


    //This is to give user text responses to bot like "my answers are: 1, 2"
    public BotChatConversation(long id, String text, int next, String fileid) {
        this.id = id;
        this.text = text;
        this.responseType = MessageType.None;
        this.nextBubbleId = next;
        from = "User";
        this.fileId = fileid;
        // Plain typed replies are marked Text with score 0; the next overload is the scored
        // variant, marked ScoreText and carrying the given score.
        this.answerType = AnswerType.Text;
        this.timeStamp = System.currentTimeMillis();
    }

    public BotChatConversation(long id, String text, int next, String fileid, int score) {
        this.id = id;
        this.text = text;
        this.responseType = MessageType.None;
        this.nextBubbleId = next;
        from = "User";
        this.fileId = fileid;
        this.answerType = AnswerType.ScoreText;
        this.score = score;
        this.timeStamp = System.currentTimeMillis();
    }

    //This is to frame new BotMessages like Photo.
    public BotChatConversation(long id, String url, MessageType responseType, boolean isCustomBubble) {
        this.id = id;
        // The url goes into text, not mediaUrl, so for these bubbles getText returns the url and
        // getMediaUrl returns null.
        this.text = url;
        this.responseType = responseType;
        this.isCustomBubble = isCustomBubble;
    }

    //constructor to instantiate Bot Chat responses from the DB
    public BotChatConversation(Cursor c) {
        // Expects a cursor already moved to a row that contains every column read here; the
        // integer codes for responseType, answerType and audioDownloadState are turned back into
        // enums by the switches that follow.
        this.id = c.getLong(c.getColumnIndex("id"));
        this.text = c.getString(c.getColumnIndex("text"));
        this.from = c.getString(c.getColumnIndex("bubbleFrom"));
        this.fileId = c.getString(c.getColumnIndex("fileId"));
        this.timeStamp = c.getLong(c.getColumnIndex("timeStamp"));
		
		// Codes not listed (5, 6 or anything above 8) leave responseType null.
		switch(c.getInt(c.getColumnIndex("responseType"))) {
			case 0:
				this.responseType = MessageType.None;
				break;
			case 1:
				this.responseType = MessageType.Tap;
				break;
			case 2:
				this.responseType = MessageType.Image;
				break;
			case 3:
				this.responseType = MessageType.Audio;
				break;
			case 4:
				this.responseType = MessageType.Input;
				break;
			case 7:
				this.responseType = MessageType.Gif;
				break;
			case 8:
				this.responseType = MessageType.Video;
				break;
		}
		
        this.score = c.getInt(c.getColumnIndex("score"));
        this.mediaUrl = c.getString(c.getColumnIndex("mediaUrl"));
        this.nextBubbleId = c.getInt(c.getColumnIndex("nextBubbleId"));
        
        this.nextFileName = c.getString(c.getColumnIndex("nextFileName"));
		
		switch(c.getInt(c.getColumnIndex("answerType"))) {
			case 0:
				this.answerType = AnswerType.Text;
				break;
			case 1:
				this.answerType = AnswerType.ScoreText;
				break;
			case 2:
				this.answerType = AnswerType.Image;
				break;
			case 3:
				this.answerType = AnswerType.Audio;
				break;
			case 4:
				this.answerType = AnswerType.SpeechRec;
				break;
			case 5:
				this.answerType = AnswerType.Recording;
				break;
            // Unknown answer codes fall back to Text, whereas the other two switches leave their
            // field null.
            default:
                this.answerType = AnswerType.Text;
		}
		
        // Stored as integers; only 1 reads as true, so 0 or any other value reads as false.
        this.isEntryPointForNewBot = c.getInt(c.getColumnIndex("isEntryPointForNewBot")) == 1;
        this.isEntryPointForNewTest = c.getInt(c.getColumnIndex("isEntryPointForNewTest")) == 1;
		
		switch(c.getInt(c.getColumnIndex("audioDownloadState"))) {
			case 0:
				this.audioDownloadState = TaskStatus.NOT_STARTED;
				break;
			case 1:
				this.audioDownloadState = TaskStatus.IN_PROGRESS;
				break;
			case 2:
				this.audioDownloadState = TaskStatus.COMPLETED;
				break;
			case 3:
				this.audioDownloadState = TaskStatus.ERROR;
				break;
		}
		
        this.tag = c.getString(c.getColumnIndex("tag"));
        this.thumbnail = c.getString(c.getColumnIndex("thumbnail"));
        this.youtubeID = c.getString(c.getColumnIndex("youtubeID"));
    }

    public boolean isOfBot() {
        // Case-insensitive match against the localized bot label, so from must be non-null;
        // bubbles built from an Answer or from typed text carry "User" instead.
        return this.from.equalsIgnoreCase(UtterApp.appContext.getResources().getString(R.string.lbl_name_bot));
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public MessageType getResponseType() {
        return responseType;
    }

    public ArrayList<Answer> getAnswers() {
        return answers;
    }
    public int getOptionsCount() {
        // Counts the answers list rather than returning the optionsCount field: three answers give
        // 3, and a null list gives 0.
        return answers != null ? answers.size() : 0;
    }

    public int getGroupid() {
        return groupid;
    }

    public String getFrom() {
        return from;
    }

    public double getDelay() {
        return delay;
    }

    public void setFrom(String f) {
        this.from = f;
    }

    public void setResponseType(MessageType responseType) {
        this.responseType = responseType;
    }

    public int getQuestionsCount() {
        return questionsCount;
    }

    public int getNextBotChatConversationId() {
        return nextBubbleId;
    }

    public boolean isExitPoint() {
        return isExitPoint;
    }

    public boolean isEntryPointForNewTest() {
        return isEntryPointForNewTest;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileId() {
        return fileId;
    }

    public boolean isEntryPointForNewBot() {
        return isEntryPointForNewBot;
    }

    public int getScore() {
        return score;
    }

    public AnswerType getAnswerType() {
        return answerType;
    }

    public ArrayList<String> getCorrectResponses() {
        return correctResponses;
    }

    public ArrayList<String> getAcceptedIncorrectResponses() {
        return acceptedIncorrectResponses;
    }

    public int getNextErrorBubbleId() {
        return nextErrorBubbleId;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getNextFileName() {
        return nextFileName;
    }

    public void setText(String text) { this.text = text; }

    public String getScoreBasedNextBubblesId() {
        return scoreBasedNextBubblesId;
    }

    public BotMediaManager.PlaybackState getAudioPlayState() {
        return audioPlayState;
    }

    public TaskStatus getMediaDownloadState() {
        return audioDownloadState;
    }

    public void setAudioPlayState(BotMediaManager.PlaybackState playState) {
        this.audioPlayState = playState;
    }

    public void setMediaDownloadState(TaskStatus state) {
        this.audioDownloadState = state;
    }

    public void setTimeStamp(long ts) {
        this.timeStamp = ts;
    }

    public boolean isCustomBubble() {
        return isCustomBubble;
    }

    public void addAnswer(Answer ans) {
        // Creates the list on first use so that a bubble built without answers can still collect
        // them one at a time.
        if(answers == null) {
            answers = new ArrayList<>();
        }
        answers.add(ans);
    }

    public void setOptionsCount(int optionsCount) {
        this.optionsCount = optionsCount;
    }

    public String getAssumedCorrectResponse() {
        return assumedCorrectResponse;
    }

    public String getTag() { return tag; }


    public void setAnswers(ArrayList<Answer> answers) {
        this.answers = answers;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public RegistrationStatus getBubbleState() {
        return bubbleState;
    }

    public void setBubbleState(RegistrationStatus bubbleState) {
        this.bubbleState = bubbleState;
    }

    public boolean isNewBubble() {
        // A null state counts as new, the same as unregistered; any other state means the bubble
        // is not new.
        return bubbleState==null || bubbleState == RegistrationStatus.unregistered;
    }


    public int getTestStartBubbleId() {
        return testStartBubbleId;
    }

    public BubbleTranslation getBubbleTranslation() {
        return bubbleTranslation;
    }

    public void setBubbleTranslation(BubbleTranslation bubbleTranslation) {
        this.bubbleTranslation = bubbleTranslation;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getYoutubeID() {
        return youtubeID;
    }

    public HashMap<String, Object> getMap() {
        // Only id, text, from and score go into the map; id is boxed as Long and score as Integer,
        // and every other field is left out.
        HashMap<String, Object> responseMap = new HashMap<>();
        responseMap.put("id", this.id);
        responseMap.put("text", this.text);
        responseMap.put("from", this.from);
        responseMap.put("score", this.score);
        return responseMap;
    }
}
