package com.brarinex.connectsdk;

import android.content.SharedPreferences;

/**
 * The tracking settings: the app key, given by init(options), and the base URL of the tracking
 * server, which the app sets before it tracks.
 */
public class ConnectConfig {
    private static final ConnectConfig instance = new ConnectConfig();

    String appKey;

    /** Base URL of the tracking server, ending in '/'. */
    public String serverUrl;

    public static ConnectConfig getInstance() {
        return instance;
    }

    /** The SDK preferences file, the one ConnectAppContext opens. */
    SharedPreferences getPreferences() {
        return ConnectCore.getInstance().appContext.getPreferences();
    }
}
