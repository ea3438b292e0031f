package com.dordavia.sling.model;

import com.dordavia.sling.model.SlingGCMNotifications.SlingGCMNotificationType;
import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped push message: its type, by constant name, and a payload whose value is plain text
 * or JSON, depending on the type. An unknown type name reads as null.
 */
public class SlingGCMNotification {

    @SerializedName("notificationType")
    private SlingGCMNotificationType notificationType;

    @SerializedName("payload")
    private Payload payload;

    public SlingGCMNotificationType getNotificationType() {
        return notificationType;
    }

    public Payload getPayload() {
        return payload;
    }

    public static class Payload {

        @SerializedName("value")
        private String value;

        public String getValue() {
            return value;
        }
    }
}
