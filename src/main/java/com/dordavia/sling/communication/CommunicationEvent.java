package com.dordavia.sling.communication;

/**
 * A chat message on its way between ChatController and the server: the message id, the kind of
 * payload (1 a conversation, 2 a media path update, 3 a conversation action, 4 uploaded media)
 * and the payload as JSON.
 */
public class CommunicationEvent {
    private long msgId;
    private int type;
    private String payload;

    public CommunicationEvent(long msgId, int type, String payload) {
        this.msgId = msgId;
        this.type = type;
        this.payload = payload;
    }

    public long getMsgId() {
        return msgId;
    }

    public int getType() {
        return type;
    }

    public String getPayload() {
        return payload;
    }
}
