package com.dordavia.sling.util;

/**
 * What an S3 transfer is for, kept under its transfer id until the transfer ends: a chat message's
 * media (session and message id), a user's profile picture (user id) or a collection item (media
 * type). Each form also holds the local file path.
 */
public class MediaDownloadInfo {
    private long sessionId;
    private long msgId;
    private String filePath;
    private String id;
    private int mediaType;

    public MediaDownloadInfo(long sessionId, long msgId, String filePath) {
        this.sessionId = sessionId;
        this.msgId = msgId;
        this.filePath = filePath;
    }

    public MediaDownloadInfo(String userId, String filePath) {
        this.id = userId;
        this.filePath = filePath;
    }

    public MediaDownloadInfo(int mediaType, String filePath) {
        this.mediaType = mediaType;
        this.filePath = filePath;
    }

    public long getSessionId() {
        return sessionId;
    }

    public long getMsgId() {
        return msgId;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getId() {
        return id;
    }

    public int getMediaType() {
        return mediaType;
    }
}
