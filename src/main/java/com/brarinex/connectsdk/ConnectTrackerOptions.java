package com.brarinex.connectsdk;

import android.content.Context;

/**
 * Settings read by ConnectTracker.init(options). init copies the values out and does not keep this
 * object, so setter calls made after init are not seen.
 */
public class ConnectTrackerOptions {

    /**
     * The Context will be used for init the database,
     * and if the location service is enable for know the user
     * location and send it to BrariNex.
     */
    private Context context;

    /**
     * True if you want to use Location Api's to track the user position.
     */
    private boolean useLocationServices;

    /**
     * True if you want to use SandBox mode, where the tracker calls are only logged.
     */
    private boolean sandboxMode;

    /**
     * Config the Connect Tracker push notifications.
     */
    private ConnectPushNotification connectPushNotification;

    /**
     * Callback to know if a conversion evetnt was tracked.
     */
    private ConnectTrackerCallback connectTrackerCallback;

    /**
     * The App key of the application.
     */
    private String appKey;

    /**
     * Indicates the event names that you want to ignore.
     */
    private String [] optoutFields;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Passed to start(). When false, init starts tracking without location services.
     */
    public boolean useLocationServices() {
        return useLocationServices;
    }

    public void setUseLocationServices(boolean useLocationServices) {
        this.useLocationServices = useLocationServices;
    }

    /**
     * When true, init returns immediately and every other option is ignored.
     */
    public boolean isSandboxMode() {
        return sandboxMode;
    }

    public void setSandboxMode(boolean sandboxMode) {
        this.sandboxMode = sandboxMode;
    }

    /**
     * Null means init performs no push notification setup.
     */
    public ConnectPushNotification getConnectPushNotification() {
        return connectPushNotification;
    }

    public void setConnectPushNotification(ConnectPushNotification connectPushNotification) {
        this.connectPushNotification = connectPushNotification;
    }

    /**
     * Stored on the core before tracking starts.
     */
    public ConnectTrackerCallback getConnectTrackerCallback() {
        return connectTrackerCallback;
    }

    public void setConnectTrackerCallback(ConnectTrackerCallback connectTrackerCallback) {
        this.connectTrackerCallback = connectTrackerCallback;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Null leaves the core's opt-out list as it was. The array is wrapped, not copied.
     */
    public String[] getOptoutFields() {
        return optoutFields;
    }

    public void setOptoutFields(String[] optoutFields) {
        this.optoutFields = optoutFields;
    }
}
