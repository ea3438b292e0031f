/*
 * Records one user's progress through a bot script for a topic: status, scores, start and
 * completion times, the chat bubbles to resume from and the files already downloaded. Objects come
 * either from a database Cursor row or from the other constructors. The list of bubbles and the
 * set of files are flattened into comma-separated strings, and the getters return those strings.
 */
package com.dordavia.sling.model;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class UserBotScript {
    private long sessionId;
    private String userName;
    private String scriptName;
    /**
     * Defaults to 1. The Cursor constructor overwrites it from the row, and the eight-argument
     * constructor overwrites it from its argument.
     */
    private int progressStatus = 1;
    private BotScriptScores botScriptScores;
    private long botStartedTimeStamp;
    private long botCompletionTimeStamp;
    private int topicId;
    private String resumableBubbles;
    private String filesDownloaded;

    /**
     * Reads the cursor's current row by column name, so the cursor must already be positioned on a
     * row. botScriptScores is not read from the row and stays null.
     */
    public UserBotScript(Cursor c) {
        this.sessionId = c.getLong(c.getColumnIndex("sessionId"));
        this.userName = c.getString(c.getColumnIndex("userName"));
        this.scriptName = c.getString(c.getColumnIndex("scriptName"));
        this.topicId = c.getInt(c.getColumnIndex("topicId"));
        this.progressStatus = c.getInt(c.getColumnIndex("progressStatus"));
        this.botStartedTimeStamp = c.getLong(c.getColumnIndex("botStartedTimeStamp"));
        this.botCompletionTimeStamp = c.getLong(c.getColumnIndex("botCompletionTimeStamp"));
        this.resumableBubbles = c.getString(c.getColumnIndex("resumableBubbles"));
        this.filesDownloaded = c.getString(c.getColumnIndex("filesDownloaded"));
    }

    public UserBotScript(String userName, String scriptName, int topicId) {
        this.userName = userName;
        this.scriptName = scriptName;
        this.topicId = topicId;
    }

    public UserBotScript() {
    }

    /**
     * The last argument is not stored, and the start timestamp and session id stay 0.
     */
    public UserBotScript(String userName, String scriptName, int topicId, int progressStatus, BotScriptScores botScriptScores, ArrayList<BotChatConversation> resumebleBubbles, HashSet<String> downloadedFiles, int unSavedAnswers_size) {
        this.userName = userName;
        this.scriptName = scriptName;
        this.topicId = topicId;
        this.progressStatus = progressStatus;
        this.botScriptScores = botScriptScores;
        // Status 3 stamps the completion time with the current wall-clock milliseconds; any other
        // status leaves it 0.
        if (progressStatus == 3) {
            this.botCompletionTimeStamp = System.currentTimeMillis();
        }
        // A null list or set leaves its string field null rather than empty.
        if (resumebleBubbles != null) {
            this.resumableBubbles = getResumableBubblesFromArray(resumebleBubbles);
        }
        if (downloadedFiles != null) {
            this.filesDownloaded = getFilesDownloadedFromArray(downloadedFiles);
        }
    }

    public String getUsername() {
        return this.userName;
    }

    public String getScriptName() {
        return this.scriptName;
    }

    public void setProgressStatus(int progressStatus) {
        this.progressStatus = progressStatus;
    }

    public int getProgressStatus() {
        return this.progressStatus;
    }

    public BotScriptScores getBotScriptScores() {
        return this.botScriptScores;
    }

    public long getBotCompletionTimeStamp() {
        return this.botCompletionTimeStamp;
    }

    public int getTopicId() {
        return this.topicId;
    }

    public long getBotStartedTimeStamp() {
        return this.botStartedTimeStamp;
    }

    public void setBotStartedTimeStamp(long botStartedTimeStamp) {
        this.botStartedTimeStamp = botStartedTimeStamp;
    }

    public void setBotCompletionTimeStamp(long botCompletionTimeStamp) {
        this.botCompletionTimeStamp = botCompletionTimeStamp;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    public String getResumableBubbles() {
        return this.resumableBubbles;
    }

    public void setResumableBubbles(String resumableBubbles) {
        this.resumableBubbles = resumableBubbles;
    }

    public long getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public String getFilesDownloaded() {
        return this.filesDownloaded;
    }

    /**
     * Joins each bubble as its id, a hyphen and its file id, with commas between. For example, ids
     * 5 and 6 with file ids 2 and 3 give "5-2,6-3". An empty list gives an empty string.
     */
    public String getResumableBubblesFromArray(ArrayList<BotChatConversation> arrayList) {
        String s = "";
        for (int j = 0; j < arrayList.size(); j++) {
            BotChatConversation botChatConversation = arrayList.get(j);
            s = s + String.valueOf(botChatConversation.getId()) + "-" + botChatConversation.getFileId();
            if (j < arrayList.size() - 1) {
                s = s + ",";
            }
        }
        return s;
    }

    /**
     * Copies the set into a list and joins the elements with commas in the set's iteration order,
     * which a HashSet does not fix. For example, {"a","b"} may give "a,b" or "b,a". An empty set
     * gives an empty string.
     */
    public String getFilesDownloadedFromArray(HashSet<String> hashSet) {
        ArrayList arrayList = new ArrayList(Arrays.asList(hashSet.toArray()));
        String s = "";
        if (!arrayList.isEmpty()) {
            for (int i = 0; i < arrayList.size(); i++) {
                s = s + arrayList.get(i);
                if (i < arrayList.size() - 1) {
                    s = s + ",";
                }
            }
        }
        return s;
    }
}
