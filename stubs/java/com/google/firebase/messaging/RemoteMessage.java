/*
 * Stand-in for Firebase Cloud Messaging (not served by any registry reached here): called members
 * only. The push service itself is the host's part; a run hands a message or a token to the
 * service as FCM would.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final String messageId;
    private final long sentTime;

    public RemoteMessage(Map<String, String> data, String messageId, long sentTime) {
        this.data = data;
        this.messageId = messageId;
        this.sentTime = sentTime;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getMessageId() {
        return messageId;
    }

    public long getSentTime() {
        return sentTime;
    }
}
