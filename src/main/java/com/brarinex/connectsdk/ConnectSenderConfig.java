package com.brarinex.connectsdk;

/**
 * The FCM sender id, sent with the push token when it is registered.
 */
class ConnectSenderConfig {
    private static String senderId;

    static void setSenderId(String senderId) {
        ConnectSenderConfig.senderId = senderId;
    }

    static String getSenderId() {
        return senderId;
    }
}
