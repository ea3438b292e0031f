package com.dordavia.sling.util;

/**
 * What a live-chat media transfer is for, kept under its S3 transfer id until it ends: the
 * request, the chat (expert chats are private) and message, and the local file.
 */
public class TransferRecord {
    private int requestId;
    private boolean isExpertChat;
    private String messageId;
    private String chatId;
    private String filePath;

    public TransferRecord(int requestId, boolean isExpertChat, String messageId, String chatId, String filePath) {
        this.requestId = requestId;
        this.isExpertChat = isExpertChat;
        this.messageId = messageId;
        this.chatId = chatId;
        this.filePath = filePath;
    }

    public int getRequestId() {
        return requestId;
    }

    public boolean isExpertChat() {
        return isExpertChat;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getChatId() {
        return chatId;
    }

    public String getFilePath() {
        return filePath;
    }
}
