/*
 * Holds one live chat message as a bean the Firebase mapper can fill and write through its public
 * no-arg constructor and getter/setter pairs, while the methods marked @Exclude work out values
 * that are not stored. Those derived methods read the current user from UserSession. So isMine,
 * getfromUser, getSenderDisplayName and getLocalMediaPath can give different answers for the same
 * message after the session user changes. getLocalMediaPath also relies on LiveChatController to
 * turn the numeric type into a media type before StoragePaths builds the file path.
 */
package com.dordavia.sling.model;

import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.google.firebase.database.Exclude;

public class LiveChatConversation {
    @Exclude
    String id;
    private String text;
    private String correctedText;
    private String suggestedText;
    private boolean isAutoCorrected;
    private long creationTS;
    private int type;
    private int status;
    private String fromUser;
    private String deletedBy;
    private String fdn;
    private String fromUserName;
    private int praised;
    private String mediaPath;
    private int mediaStatus;
    private int chatFrom;
    private boolean isEdited;
    private int correctIncorrectStatus;
    private String toChat;
    @Exclude
    int pos;
    private int cmd;
    private long duration;


    private int action;
    private String cbu;
    private String actnLbl;
    private String actnVal;
    private boolean actnTkn;
    private boolean wordCorrectionDisabled;
    /**
     * The Firebase mapper needs this no-arg constructor to create an instance before it fills it
     * through the setters.
     */
    public LiveChatConversation() {
    }

    /**
     * Sets only text, type and creation time; every other field keeps its default of null, 0 or
     * false until a setter runs.
     */
    public LiveChatConversation(String text, int type, long creationTS) {
        this.text = text;
        this.type = type;
        this.creationTS = creationTS;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }


    public void setText(String text) {
        this.text = text;
    }

    public String getCorrectedText() {
        return correctedText;
    }

    public void setCorrectedText(String correctedText) {
        this.correctedText = correctedText;
    }

    public String getSuggestedText() {
        return suggestedText;
    }

    public void setSuggestedText(String suggestedText) {
        this.suggestedText = suggestedText;
    }

    public boolean isAutoCorrected() {
        return isAutoCorrected;
    }

    public void setAutoCorrected(boolean autoCorrected) {
        isAutoCorrected = autoCorrected;
    }

    public long getCreationTS() {
        return creationTS;
    }

    public void setCreationTS(long creationTS) {
        this.creationTS = creationTS;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Never returns null. A stored fromUser wins, otherwise the current session user name, and if
     * that is also null the literal "error". Callers such as isMine and getSenderDisplayName can
     * therefore call methods on the result without a null check.
     */
    public String getfromUser() {
        if (fromUser == null) {
            String fromUserFromSession = UserSession.getInstance().getUserName();
            if (fromUserFromSession == null) {
                return "error";
            } else {
                return fromUserFromSession;
            }
        }
        return fromUser;
    }

    public void setfromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public String getDeletedBy() {
        return deletedBy;
    }

    public void setDeletedBy(String deletedBy) {
        this.deletedBy = deletedBy;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getChatFrom() {
        return chatFrom;
    }

    public void setChatFrom(int chatFrom) {
        this.chatFrom = chatFrom;
    }

    public String getToChat() {
        return toChat;
    }

    public void setToChat(String toChat) {
        this.toChat = toChat;
    }

    public int getCorrectIncorrectStatus() {
        return correctIncorrectStatus;
    }

    public void setCorrectIncorrectStatus(int correctIncorrectStatus) {
        this.correctIncorrectStatus = correctIncorrectStatus;
    }

    public int getPraised() {
        return praised;
    }

    public void setPraised(int praised) {
        this.praised = praised;
    }

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public int getMediaStatus() {
        return mediaStatus;
    }

    public void setMediaStatus(int mediaStatus) {
        this.mediaStatus = mediaStatus;
    }

    public String getFdn() {
        return fdn;
    }

    public void setFdn(String fdn) {
        this.fdn = fdn;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isEdited() {
        return isEdited;
    }

    public void setEdited(boolean edited) {
        isEdited = edited;
    }

    /**
     * Compares the sender with the session user, ignoring case, so "Guest" and "guest" match. A
     * message with no stored fromUser falls back to the session name, so it counts as mine
     * whenever a session user exists. If the session name is null the sender reads as "error", and
     * equalsIgnoreCase(null) returns false.
     */
    @Exclude
    public boolean isMine() {
        String fromUser = getfromUser();
        String userId = UserSession.getInstance().getUserName();
        return fromUser.equalsIgnoreCase(userId);
    }

    /**
     * Decides ownership from chatFrom alone: only 1 counts as mine, and any other value, including
     * the default 0, does not.
     */
    @Exclude
    public boolean isMineForTutor() {
        return getChatFrom() == 1;
    }


    /**
     * Returns null when mediaPath is null or empty. Otherwise it picks the SENT or RECEIVED folder
     * from isMine, asks LiveChatController for the media type of this message's type, and hands
     * both with mediaPath to StoragePaths.
     */
    @Exclude
    public String getLocalMediaPath() {
        if (StringUtils.isNullOrEmpty(getMediaPath()))
            return null;
        return StoragePaths.getMediaPath(isMine() ? StoragePaths.Category2.SENT : StoragePaths.Category2.RECEIVED, LiveChatController.getInstance().getMediaType(getType()), mediaPath);
    }

    /**
     * Falls back through three names: fdn when it is not blank, else fromUserName when it is not
     * blank, else getfromUser. For example, a blank fdn with fromUserName "guest" gives "guest".
     * With both blank and no stored fromUser, the result is the session user name or "error".
     */
    @Exclude
    public String getSenderDisplayName() {
        String displayName = getFdn();
        if (!StringUtils.isNotBlank(displayName)) {
            if (StringUtils.isNotBlank(getFromUserName())) {
                displayName = getFromUserName();
            } else {
                displayName = getfromUser();
            }
        }
        return displayName;
    }

    @Exclude
    public int getPos() {
        return pos;
    }

    @Exclude
    public void setPos(int pos) {
        this.pos = pos;
    }

    public String getCbu() {
        return cbu;
    }

    public void setCbu(String cbu) {
        this.cbu = cbu;
    }
    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }
    public String getActnLbl() {
        return actnLbl;
    }

    public void setActnLbl(String actnLbl) {
        this.actnLbl = actnLbl;
    }
    public String getActnVal() {
        return actnVal;
    }

    public void setActnVal(String actnVal) {
        this.actnVal = actnVal;
    }
    public boolean isActnTkn() {
        return actnTkn;
    }

    public void setActnTkn(boolean actnTkn) {
        this.actnTkn = actnTkn;
    }

    public boolean isWordCorrectionDisabled() {
        return wordCorrectionDisabled;
    }

    public void setWordCorrectionDisabled(boolean wordCorrectionDisabled) {
        this.wordCorrectionDisabled = wordCorrectionDisabled;
    }
}
