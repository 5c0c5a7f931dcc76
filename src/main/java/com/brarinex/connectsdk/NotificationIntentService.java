/*
 * A background service that logs each intent it handles, and logs again when its extras carry a
 * message_id; it takes no other action.
 */
package com.brarinex.connectsdk;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

public class NotificationIntentService extends IntentService {
    public NotificationIntentService() {
        super("NotIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ConnectLogger.log();
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("message_id")) {
            ConnectLogger.log();
        }
    }
}
