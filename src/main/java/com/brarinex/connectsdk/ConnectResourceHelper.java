package com.brarinex.connectsdk;

import android.content.Context;
import android.content.res.Resources;

class ConnectResourceHelper {
    /** True when the id resolves to a drawable. */
    static boolean isIconValid(Context context, int resourceId) {
        try {
            return context.getDrawable(resourceId) != null;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    /** The app's drawable of that name, or -1. */
    static int getResourceId(Context context, String name) {
        int resourceId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return resourceId == 0 ? -1 : resourceId;
    }
}
