/*
 * Extends the chat model with extra fields for a public video chat: two timestamps, sts and ets, a
 * list of integers, ri, and two URL strings, tUrl and sUrl, each with a getter and setter. The
 * remaining methods override LiveChat's accessors for its stored fields with the same bodies,
 * reading and writing the inherited public fields. The derived checks, compareTo and equality in
 * LiveChat therefore work the same way for this class.
 */
package com.dordavia.sling.model.livechat.publicvideochat;

import com.dordavia.sling.model.livechat.LiveChat;

import java.util.HashMap;
import java.util.List;

public class PublicVideoChat extends LiveChat {
    /**
     * Unlike the inherited fields, these are private, so outside code reaches them only through
     * the getters and setters below.
     */
    private long sts;
    private long ets;

    /**
     * May be null until it is set; getRi returns this same list reference.
     */
    private List<Integer> ri;

    private String tUrl;
    private String sUrl;




    public long getSts() {
        return sts;
    }

    public void setSts(long sts) {
        this.sts = sts;
    }

    public long getEts() {
        return ets;
    }

    public void setEts(long ets) {
        this.ets = ets;
    }

    public List<Integer> getRi() {
        return ri;
    }

    public void setRi(List<Integer> ri) {
        this.ri = ri;
    }

    public String gettUrl() {
        return tUrl;
    }

    public void settUrl(String tUrl) {
        this.tUrl = tUrl;
    }

    public String getsUrl() {
        return sUrl;
    }

    public void setsUrl(String sUrl) {
        this.sUrl = sUrl;
    }

    /**
     * Uses the same default as LiveChat: a stored type of 0 is reported as 1.
     */
    @Override
    public int getType() {
        if(type == 0){
            return 1;
        }
        return type;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    /**
     * LiveChat's status checks, such as isActiveChat and isSendMessageEnabled, call getStatus, so
     * they go through this override.
     */
    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getCf() {
        return cf;
    }

    @Override
    public void setCf(String cf) {
        this.cf = cf;
    }

    @Override
    public long getCts() {
        return cts;
    }

    @Override
    public void setCts(long cts) {
        this.cts = cts;
    }

    @Override
    public long getAts() {
        return ats;
    }

    @Override
    public void setAts(long ats) {
        this.ats = ats;
    }

    @Override
    public int getLmf() {
        return lmf;
    }

    @Override
    public void setLmf(int lmf) {
        this.lmf = lmf;
    }

    @Override
    public String getLmt() {
        return lmt;
    }

    @Override
    public void setLmt(String lmt) {
        this.lmt = lmt;
    }

    @Override
    public String getLmfu() {
        return lmfu;
    }

    @Override
    public void setLmfu(String lmfu) {
        this.lmfu = lmfu;
    }

    @Override
    public long getLmts() {
        return lmts;
    }

    @Override
    public void setLmts(long lmts) {
        this.lmts = lmts;
    }

    @Override
    public boolean isPremium() {
        return premium;
    }

    @Override
    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    /**
     * LiveChat.compareTo reads both sort keys through getSk, so this method also decides how video
     * chats are ordered.
     */
    @Override
    public long getSk() {
        return sk;
    }

    @Override
    public void setSk(long sk) {
        this.sk = sk;
    }

    /**
     * LiveChat.getLearnerID reads the learner field directly rather than calling this getter, so
     * changing this method would not change getLearnerID's result.
     */
    @Override
    public HashMap<String, Boolean> getLearner() {
        return learner;
    }

    @Override
    public void setLearner(HashMap<String, Boolean> learner) {
        this.learner = learner;
    }

    @Override
    public HashMap<String, Boolean> getTutors() {
        return tutors;
    }

    @Override
    public void setTutors(HashMap<String, Boolean> tutors) {
        this.tutors = tutors;
    }

    @Override
    public HashMap<String, Boolean> getTypingTutors() {
        return typingTutors;
    }

    @Override
    public void setTypingTutors(HashMap<String, Boolean> typingTutors) {
        this.typingTutors = typingTutors;
    }

    @Override
    public int getAppId() {
        return appId;
    }

    @Override
    public void setAppId(int appId) {
        this.appId = appId;
    }

    @Override
    public long getLlumts() {
        return llumts;
    }

    @Override
    public void setLlumts(long llumts) {
        this.llumts = llumts;
    }

    @Override
    public long getLemts() {
        return lemts;
    }

    @Override
    public void setLemts(long lemts) {
        this.lemts = lemts;
    }

    @Override
    public String getLmtn() {
        return lmtn;
    }

    @Override
    public void setLmtn(String lmtn) {
        this.lmtn = lmtn;
    }

    @Override
    public String getLdn() {
        return ldn;
    }

    @Override
    public void setLdn(String ldn) {
        this.ldn = ldn;
    }

    @Override
    public String getLfn() {
        return lfn;
    }

    @Override
    public void setLfn(String lfn) {
        this.lfn = lfn;
    }

    @Override
    public HashMap<String, Boolean> getActiveTutors() {
        return activeTutors;
    }

    @Override
    public void setActiveTutors(HashMap<String, Boolean> activeTutors) {
        this.activeTutors = activeTutors;
    }

    /**
     * Stores the caller's map reference as it is, replacing any previous map.
     */
    @Override
    public void setTypingLearners(HashMap<String, Boolean> typingLearners) {
        this.typingLearners = typingLearners;
    }

    @Override
    public HashMap<String, Boolean> getTypingLearners() {
        return typingLearners;
    }
}
