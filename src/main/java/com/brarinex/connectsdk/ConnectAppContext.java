package com.brarinex.connectsdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's context with the SDK's preferences file and database.
 */
class ConnectAppContext {
    /** Id of the next notification shown without a deep link. */
    static int notificationCounter = 0;

    final Context context;

    ConnectAppContext(Context context) {
        this.context = context;
    }

    SharedPreferences getPreferences() {
        return context.getSharedPreferences("BrariNexPrefsFile_" + context.getPackageName(), Context.MODE_PRIVATE);
    }

    ConnectDatabase getDatabase() {
        return new ConnectDatabase(context);
    }

    /** The icon set by setNotificationSmallIcon, else the app's icon. */
    int getSmallIconResource() {
        return getPreferences().getInt("smallIcon", context.getApplicationInfo().icon);
    }
}
