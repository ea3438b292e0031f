/*
 * Collects the report counts through one setter per count; every field starts at 0, so any count
 * never set reads as 0. Each setter replaces its value instead of adding to it, so a caller that
 * tallies messages must sum them first and set the total once.
 */
package com.dordavia.sling.model;

/**
 * Counts of one chat session's messages, grades and words, shown in its report.
 */
public class SessionReport {
    /**
     * The counts are plain ints with no check for negatives or overflow.
     */
    private int totalChatConversations;
    private int totalTextMessages;
    private int totalAudios;
    private int totalImages;
    private int totalVideos;
    private int totalApprovedMessages;
    private int totalDisapprovedMessages;
    private int totalInteractionsGraded;
    private int totalWordCorrections;
    private int totalThumsUp;
    private int totalWordMeaningChecked;
    private int totalWordsWritten;
    /**
     * Seconds are a long, unlike the int counts, so a long total of seconds fits without
     * narrowing.
     */
    private long totalSecondsSpoken;

    /**
     * Calling any setter twice keeps only the last value; for example, setTotalAudios(3) followed
     * by setTotalAudios(2) leaves 2, not 5.
     */
    public void setTotalChatConversations(int totalChatConversations) {
        this.totalChatConversations = totalChatConversations;
    }

    public void setTotalTextMessages(int totalTextMessages) {
        this.totalTextMessages = totalTextMessages;
    }

    public void setTotalAudios(int totalAudios) {
        this.totalAudios = totalAudios;
    }

    public void setTotalImages(int totalImages) {
        this.totalImages = totalImages;
    }

    public void setTotalVideos(int totalVideos) {
        this.totalVideos = totalVideos;
    }

    public int getTotalApprovedMessages() {
        return totalApprovedMessages;
    }

    public void setTotalApprovedMessages(int totalApprovedMessages) {
        this.totalApprovedMessages = totalApprovedMessages;
    }

    public int getTotalDisapprovedMessages() {
        return totalDisapprovedMessages;
    }

    public void setTotalDisapprovedMessages(int totalDisapprovedMessages) {
        this.totalDisapprovedMessages = totalDisapprovedMessages;
    }

    public void setTotalInteractionsGraded(int totalInteractionsGraded) {
        this.totalInteractionsGraded = totalInteractionsGraded;
    }

    public void setTotalWordCorrections(int totalWordCorrections) {
        this.totalWordCorrections = totalWordCorrections;
    }

    public void setTotalThumsUp(int totalThumsUp) {
        this.totalThumsUp = totalThumsUp;
    }

    public void setTotalWordMeaningChecked(int totalWordMeaningChecked) {
        this.totalWordMeaningChecked = totalWordMeaningChecked;
    }

    /**
     * The word total is whatever was last set; nothing here derives it from the message counts.
     */
    public int getTotalWordsWritten() {
        return totalWordsWritten;
    }

    public void setTotalWordsWritten(int totalWordsWritten) {
        this.totalWordsWritten = totalWordsWritten;
    }

    public long getTotalSecondsSpoken() {
        return totalSecondsSpoken;
    }

    /**
     * An int total of seconds passed here widens to long without loss.
     */
    public void setTotalSecondsSpoken(long totalSecondsSpoken) {
        this.totalSecondsSpoken = totalSecondsSpoken;
    }
}
