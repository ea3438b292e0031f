/*
 * Carries a tutor's feedback on a session, together with the tutor and student names and a
 * timestamp. The feedback text is kept Base64-encoded inside the object and decoded when read.
 */
package com.dordavia.sling.model;

import android.util.Base64;

public class TutorFeedback {
    private long sessionId;
    private String tutorName;
    private String studentName;
    private long timeStamp;
    private String feedBack;

    public TutorFeedback(long sessionId, final String tutorName, final String studentName, final long timeStamp, final String feedback) {
        this.sessionId = sessionId;
        this.tutorName = tutorName;
        this.studentName = studentName;
        this.timeStamp = timeStamp;
        // Encodes the bytes of the default charset with Base64.DEFAULT, which inserts line breaks;
        // a null feedback stays null.
        this.feedBack = feedback != null ? Base64.encodeToString(feedback.getBytes(), Base64.DEFAULT) : null;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public void setTutorName(String tutorName) {
        this.tutorName = tutorName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Stores the value as given, without the encoding the constructor applies. getFeedBack decodes
     * whatever is stored, so the value passed here is expected to be Base64 text.
     */
    public void setFeedBack(String feedBack) {
        this.feedBack = feedBack;
    }

    public long getSessionId() {
        return sessionId;
    }

    public String getTutorName() {
        return tutorName;
    }

    public String getStudentName() {
        return studentName;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getFeedBack() {
        // Reverses the constructor: decodes with Base64.DEFAULT and builds the text with the
        // default charset. A null field stays null.
        return feedBack != null ? new String(Base64.decode(feedBack, Base64.DEFAULT)) : null;
    }
}
