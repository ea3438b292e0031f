/*
 * Represents one chat as stored in Firestore, with public fields and matching getters and setters
 * for status, title, timestamps, last-message details, participant maps and app id. Methods marked
 * with Firestore's Exclude annotation are left out of the mapped data and work out answers from
 * those fields: whether a chat is private, which status it has, and whether messages may be sent.
 * Equality and hash code depend only on the id, which is set through setId. Ordering depends on
 * sk.
 */
package com.dordavia.sling.model.livechat;

import com.google.firebase.firestore.Exclude;

import java.io.Serializable;
import java.util.HashMap;

public class LiveChat implements Serializable,Comparable<LiveChat> {

    /**
     * A stored value of 0 is reported by getType as 1, so a chat with no type set counts as
     * private.
     */
    public int type;
    /*
     * Status values of the LiveChat
     */
    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_CLOSED = 2;
    public static final int STATUS_LOCKED = 3;

    /*
     * Status of a chat scheduled for the future
     */
    public static final int STATUS_UPCOMING = 5;



    /**
     * Holds one of the STATUS_ constants; the status checks read it through getStatus, so a
     * subclass override of that method is used.
     */
    public int status;
    public String title;
    public String cf; //Chat Key
    public long cts;
    public long ats;
    public int lmf;
    public String lmt;
    public String lmfu;
    public long lmts;
    public boolean premium;
    /**
     * Sort key read by compareTo.
     */
    public long sk;

    /**
     * Keys are learner ids; getLearnerID uses only the keys, and the Boolean values are not read
     * in this class.
     */
    public HashMap<String,Boolean> learner;
    public HashMap<String,Boolean> tutors;

    public HashMap<String, Boolean> typingTutors;

    public int appId;

    public long llumts; //last learner unread messages timestamp
    public long lemts; //last expert unread messages timestamp
    public String lmtn; //last learner name
    public String ldn; //last learner display name
    public String lfn; //last learner full name
    public HashMap<String,Boolean> activeTutors;

    public HashMap<String,Boolean> typingLearners;

    /**
     * Example: a freshly created chat has type 0, so this returns 1 and isPrivate returns true.
     */
    public int getType() {
        if(type == 0){
            return 1;
        }
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCf() {
        return cf;
    }

    public void setCf(String cf) {
        this.cf = cf;
    }

    public long getCts() {
        return cts;
    }

    public void setCts(long cts) {
        this.cts = cts;
    }

    public long getAts() {
        return ats;
    }

    public void setAts(long ats) {
        this.ats = ats;
    }

    public int getLmf() {
        return lmf;
    }

    public void setLmf(int lmf) {
        this.lmf = lmf;
    }

    public String getLmt() {
        return lmt;
    }

    public void setLmt(String lmt) {
        this.lmt = lmt;
    }

    public String getLmfu() {
        return lmfu;
    }

    public void setLmfu(String lmfu) {
        this.lmfu = lmfu;
    }

    public long getLmts() {
        return lmts;
    }

    public void setLmts(long lmts) {
        this.lmts = lmts;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public long getSk() {
        return sk;
    }

    public void setSk(long sk) {
        this.sk = sk;
    }

    public HashMap<String, Boolean> getLearner() {
        return learner;
    }

    public void setLearner(HashMap<String, Boolean> learner) {
        this.learner = learner;
    }

    public HashMap<String, Boolean> getTutors() {
        return tutors;
    }

    public void setTutors(HashMap<String, Boolean> tutors) {
        this.tutors = tutors;
    }

    public HashMap<String, Boolean> getTypingTutors() {
        return typingTutors;
    }

    public void setTypingTutors(HashMap<String, Boolean> typingTutors) {
        this.typingTutors = typingTutors;
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public long getLlumts() {
        return llumts;
    }

    public void setLlumts(long llumts) {
        this.llumts = llumts;
    }

    public long getLemts() {
        return lemts;
    }

    public void setLemts(long lemts) {
        this.lemts = lemts;
    }

    public String getLmtn() {
        return lmtn;
    }

    public void setLmtn(String lmtn) {
        this.lmtn = lmtn;
    }

    public String getLdn() {
        return ldn;
    }



    public void setLdn(String ldn) {
        this.ldn = ldn;
    }

    public String getLfn() {
        return lfn;
    }

    public void setLfn(String lfn) {
        this.lfn = lfn;
    }

    public HashMap<String, Boolean> getActiveTutors() {
        return activeTutors;
    }

    public void setActiveTutors(HashMap<String, Boolean> activeTutors) {
        this.activeTutors = activeTutors;
    }

    public void setTypingLearners(HashMap<String, Boolean> typingLearners) {
        this.typingLearners = typingLearners;
    }

    public HashMap<String, Boolean> getTypingLearners() {
        return typingLearners;
    }

    /*
     * Exclude methods
     */

    @Exclude
    public boolean isPrivate(){
        return getType() ==1;
    }

    @Exclude
    public boolean isUpcomingChat() {
        return getStatus() == STATUS_UPCOMING;
    }

    @Exclude
    public boolean isActiveChat() {
        return getStatus() == STATUS_ACTIVE;
    }

    @Exclude
    public boolean isLockedChat() {
        return getStatus() == STATUS_LOCKED;
    }

    @Exclude
    public boolean isClosedChat() {
        return getStatus() == STATUS_CLOSED;
    }

    /**
     * Sending is allowed only while the chat is active or upcoming; closed, locked and any other
     * status value return false.
     */
    @Exclude
    public boolean isSendMessageEnabled() {
        return (isActiveChat() || isUpcomingChat());
    }

    /**
     * Uses the same condition as isSendMessageEnabled.
     */
    @Exclude
    public boolean isExpertActionAllowed() {
        return ( isActiveChat()  || isUpcomingChat());
    }

    @Exclude
    public String getLearnerID() {
        // A null or empty map returns null before the array is indexed at 0.
        if(learner == null || learner.isEmpty()){
            return null;
        }
        // When the map has several keys, HashMap gives no set order, so which learner comes back
        // is not defined.
        Object [] values = this.learner.keySet().toArray();
        return (String) values[0];
    }

    /**
     * Document id; it is excluded from mapping, so the loading code must call setId before equals
     * is used.
     */
    @Exclude
    String id;

    @Exclude
    public String getId() {
        return id;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
    }

    @Override
    @Exclude
    public boolean equals(Object o) {
        if (!(o instanceof LiveChat)) return false;
        // Needs a non-null id on this object; two chats with the same id are equal even if every
        // other field differs, which matches hashCode.
        return getId().equals(((LiveChat)o).getId());
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public int compareTo(LiveChat o) {
        /*
         * Sort locked chats by reversed order,
         * other chats by natural order
         */
        if ((getStatus() == o.getStatus()) && o.isLockedChat()) {
            return Long.compare(o.getSk(), getSk());
        } else {
            return Long.compare(getSk(), o.getSk());
        }
    }
}
