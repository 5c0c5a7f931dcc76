/*
 * Stand-in for Firebase Cloud Messaging (not served by any registry reached here): called members
 * only. The push service itself is the host's part; a run hands a message or a token to the
 * service as FCM would.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
