/*
 * Models one tutoring session and converts it to and from a JSON string with org.json. toJson
 * writes a fixed set of keys and fromJson reads the same keys back, so a key renamed in one must
 * be renamed in the other. mId, mRating and chatConversations take no part in that JSON. copy
 * overwrites this object's fields from another session in place. The Gson annotations on tutorId
 * and sessionId are separate from the snake_case keys that toJson uses.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {

    private long mId;
    private String mName;
    private int mRating;
    private long mSessionStartTime;
    private long mSessionEndTime;
    @SerializedName("tutorId")
    private String mTutorId;
    private String mStudentId;
    private String mTutorName;
    private String mStudentName;
    private String mTrendName;
    private boolean mIsActive;
    @SerializedName("sessionId")
    private long mSessionId;
    private float mRatingForSession;
    private int mRatingByTutor;
    private int mRatingByStudent;
    /**
     * toJson does not write this list, fromJson does not read it and copy does not copy it, so it
     * lives only on the instance where it was set.
     */
    private ArrayList<ChatConversation> chatConversations;
    private int mTrendId;


    /**
     * Fills every field except mRating and chatConversations. In the parameter order, trendName
     * comes before tutorName and studentName.
     */
    public Session(int id, long sessionId, String Name, float ratingForSession, int ratingByTutor, int ratingByStudent, long sessionStartTime, long sessionEndTime, String tutorId, String studentId, String trendName, String tutorName, String studentName, boolean isActive, int trendId) {
        this.mId = id;
        this.mSessionId = sessionId;
        this.mName = Name;
        this.mRatingForSession = ratingForSession;
        this.mRatingByTutor = ratingByTutor;
        this.mRatingByStudent = ratingByStudent;
        this.mSessionStartTime = sessionStartTime;
        this.mSessionEndTime = sessionEndTime;
        this.mTutorId = tutorId;
        this.mStudentId = studentId;
        this.mTutorName = tutorName;
        this.mStudentName = studentName;
        this.mTrendName = trendName;
        this.mIsActive = isActive;
        this.mTrendId = trendId;
    }


    /**
     * Writes fourteen keys. A null String value, such as a missing name, makes org.json drop that
     * key instead of storing null. The catch covers put rejecting a non-finite number; a
     * ratingForSession of NaN, for example, prints the trace and returns null.
     */
    public static String toJson(Session session) {
        JSONObject sessionParams = new JSONObject();
        try {
            sessionParams.put("session_id", session.getSessionId());
            sessionParams.put("name", session.getName());
            sessionParams.put("ratingForSession", session.getRatingForSession());
            sessionParams.put("ratingByStudent", session.getRatingByStudent());
            sessionParams.put("ratingByTutor", session.getRatingByTutor());
            sessionParams.put("sessionStartTime", session.getSessionStartTime());
            sessionParams.put("sessionEndTime", session.getSessionEndTime());
            sessionParams.put("tutor_id", session.getTutorId());
            sessionParams.put("student_id", session.getStudentId());
            sessionParams.put("isActive", session.isActive());
            sessionParams.put("tutorName", session.getTutorName());
            sessionParams.put("studentName", session.getStudentName());
            sessionParams.put("trendName", session.getTrendName());
            sessionParams.put("trendId", session.getTrendId());
            return sessionParams.toString();
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            return null;
        }
    }

    /**
     * Starts from the empty constructor and fills fields with opt getters, so a missing key gives
     * 0, false or "" instead of an exception. For example, {"session_id":7} yields sessionId 7,
     * name "" and rating 0. Only input that is not valid JSON reaches the catch and returns null.
     */
    public static Session fromJson(String sessionParams) {
        Session session;
        try {
            session = new Session();
            JSONObject jsonObject = new JSONObject(sessionParams);
            session.setSessionId(jsonObject.optLong("session_id"));
            session.setName(jsonObject.optString("name"));
            // The rating is read as text and parsed in a separate step; a value that toJson wrote
            // as 4.5 comes back as "4.5" and parses to 4.5f.
            String rating = jsonObject.optString("ratingForSession");
            // optString yields "" for a missing key
            session.setRatingFoSession(rating != null && !rating.isEmpty() ? Float.parseFloat(rating) : 0);
            session.setRatingByStudent(jsonObject.optInt("ratingByStudent"));
            session.setRatingByTutor(jsonObject.optInt("ratingByTutor"));
            session.setSessionStartTime(jsonObject.optLong("sessionStartTime"));
            session.setSessionEndTime(jsonObject.optLong("sessionEndTime"));
            session.setTutorId(jsonObject.optString("tutor_id"));
            session.setStudentId(jsonObject.optString("student_id"));
            session.setActive(jsonObject.optBoolean("isActive"));
            session.setTutorName(jsonObject.optString("tutorName"));
            session.setStudentName(jsonObject.optString("studentName"));
            session.setTrendName(jsonObject.optString("trendName"));
            session.setTrendId(jsonObject.optInt("trendId"));
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            return null;
        }
        return session;
    }

    /**
     * fromJson uses this empty constructor; every field starts at 0, false or null.
     */
    public Session() {
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public int getRating() {
        return mRating;
    }

    public void setRating(int rating) {
        this.mRating = rating;
    }

    public long getSessionStartTime() {
        return mSessionStartTime;
    }

    public void setSessionStartTime(long sessionStartTime) {
        this.mSessionStartTime = sessionStartTime;
    }

    public long getSessionEndTime() {
        return mSessionEndTime;
    }

    public void setSessionEndTime(long sessionEndTime) {
        this.mSessionEndTime = sessionEndTime;
    }

    public String getTutorId() {
        return mTutorId;
    }

    public void setTutorId(String tutorId) {
        this.mTutorId = tutorId;
    }

    public String getStudentId() {
        return mStudentId;
    }

    public void setStudentId(String studentId) {
        this.mStudentId = studentId;
    }

    public String getTutorName() {
        return mTutorName;
    }

    public void setTutorName(String mTutorName) {
        this.mTutorName = mTutorName;
    }

    public String getStudentName() {
        return mStudentName;
    }

    public void setStudentName(String mStudentName) {
        this.mStudentName = mStudentName;
    }

    public String getTrendName() {
        return mTrendName;
    }

    public void setTrendName(String mTrendName) {
        this.mTrendName = mTrendName;
    }

    public boolean isActive() {
        return mIsActive;
    }

    public void setActive(boolean active) {
        this.mIsActive = active;
    }

    public long getSessionId() {
        return mSessionId;
    }

    public void setSessionId(long mSessionId) {
        this.mSessionId = mSessionId;
    }

    public float getRatingForSession() {
        return mRatingForSession;
    }

    public void setRatingFoSession(float ratingFoSession) {
        this.mRatingForSession = ratingFoSession;
    }

    public int getRatingByTutor() {
        return mRatingByTutor;
    }

    public void setRatingByTutor(int ratingByTutor) {
        this.mRatingByTutor = ratingByTutor;
    }

    public int getRatingByStudent() {
        return mRatingByStudent;
    }

    public void setRatingByStudent(int ratingByStudent) {
        this.mRatingByStudent = ratingByStudent;
    }

    public ArrayList<ChatConversation> getChatConversations() {
        return chatConversations;
    }

    public void setChatConversations(ArrayList<ChatConversation> chatConversations) {
        this.chatConversations = chatConversations;
    }

    public int getTrendId() {
        return mTrendId;
    }

    public void setTrendId(int trendId) {
        this.mTrendId = trendId;
    }

    /**
     * Copies field by field from another session in place, so any code holding a reference to this
     * object sees the new values. mId, mRating, mTrendId and chatConversations keep their current
     * values.
     */
    public void copy(Session session) {
        this.mSessionId = session.mSessionId;
        this.mName = session.mName;
        this.mRatingForSession = session.mRatingForSession;
        this.mRatingByTutor = session.mRatingByTutor;
        this.mRatingByStudent = session.mRatingByStudent;
        this.mSessionStartTime = session.mSessionStartTime;
        this.mSessionEndTime = session.mSessionEndTime;
        this.mTutorId = session.mTutorId;
        this.mStudentId = session.mStudentId;
        this.mTutorName = session.mTutorName;
        this.mStudentName = session.mStudentName;
        this.mTrendName = session.mTrendName;
        this.mIsActive = session.mIsActive;
    }
}
