// Stand-in for Firebase Cloud Messaging's RemoteMessage: one data message fetched from the backend stand-in.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;
    private final String messageId;

    RemoteMessage(Map<String, String> data, String messageId) {
        this.data = Collections.unmodifiableMap(data);
        this.messageId = messageId;
    }

    public Map<String, String> getData() {
        return data;
    }

    /**
     * Only data messages are queued by the backend stand-in, so there is never a notification part.
     */
    public Notification getNotification() {
        return null;
    }

    public String getMessageId() {
        return messageId;
    }

    /** Sender of the message; the backend stand-in sends without a sender id. */
    public String getFrom() {
        return null;
    }

    /** Set only for FCM's own control messages, never for a data message. */
    public String getMessageType() {
        return null;
    }

    public String getCollapseKey() {
        return null;
    }

    /** Notification part of a message; the stand-in never carries one. */
    public static class Notification {
        private Notification() {
        }
    }
}
