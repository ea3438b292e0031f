package com.dordavia.sling.util;

/**
 * Why a chat request or session ended, or that it was accepted. The ordinal is sent as the
 * sessionAckStatus of the acknowledgement, so the order stays as it is.
 */
public enum SessionCloseReason {
    ACCEPTED,
    REJECTED,
    UNANSWERED,
    EXPIRED,
    BUSY_IN_SESSION,
    BUSY_SWITCH,
    CANCELLED_USER,
    CHAT_REQ_TIMEOUT,
    LEARNER_CHAT_REQ_ACK_TIMEOUT,
    TUTOR_CHAT_REQ_ACK_TIMEOUT,
    CLIENT_TERMINATED,
    COMPLETED
}
