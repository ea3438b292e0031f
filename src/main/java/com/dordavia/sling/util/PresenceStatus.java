package com.dordavia.sling.util;

/**
 * A tutor's presence. The ordinal is what is stored under USER_PRESENCE_STATUS and sent to the
 * servers; the live chat writes the same setting as 1 for available and 2 for unavailable, so the
 * order stays as it is.
 */
public enum PresenceStatus {
    IN_SESSION,
    AVAILABLE,
    UNAVAILABLE
}
