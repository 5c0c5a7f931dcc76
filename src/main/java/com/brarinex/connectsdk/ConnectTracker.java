package com.brarinex.connectsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Pair;

import java.util.Arrays;

/**
 * The ConnectTracker class provides utility methods to
 * measure events that will be sent to the BrariNex Tracking platform.
 */
public class ConnectTracker {
    /**
     * Class-wide flag. It is set by init(options). While it is true,
     * most entry points only log and return.
     */
    protected static boolean _sandboxMode = false;

    /**
     * Init the BrariNex tracking.
     *
     * @param options - ConnectTrackerOptions
     */
    public static void init(ConnectTrackerOptions options) {
        // Sandbox mode is decided first, so in sandbox mode the callback, app key, opt-outs and
        // push setup are never applied.
        _sandboxMode = options.isSandboxMode();
        if (_sandboxMode) {
            ConnectLogger.logWarning("init sandbox mode", true);
            return;
        }
        ConnectCore connectCore = ConnectCore.getInstance();
        // The callback, app key and opt-outs are assigned before start() runs.
        connectCore.connectTrackerCallback = options.getConnectTrackerCallback();
        ConnectConfig.getInstance().appKey = options.getAppKey();
        if (options.getOptoutFields() != null) {
            // Arrays.asList wraps the caller's array without copying it. Later changes to its
            // elements show through in this list.
            connectCore.optoutFields = Arrays.asList(options.getOptoutFields());
        }
        connectCore.start(options.getContext(), options.useLocationServices());

        // Push setup runs only when a notification is configured. The notification is stored
        // before push initialisation starts.
        if (options.getConnectPushNotification() != null) {
            connectCore.setNotification(options.getConnectPushNotification());
            connectCore.initPushNotifications();
        }
    }

    /**
     * Init the BrariNex tracking.
     *
     * @param context the context
     * @deprecated This method will initialize the Connected Interactive Tracking plataform
     * with the default config. You should use : {@link #init(ConnectTrackerOptions)}
     */
    @Deprecated
    public static void init(Context context) {
        // The context-only overloads read the flag but never reset it. They honour whatever an
        // earlier init call set.
        if (_sandboxMode) {
            return;
        }
        ConnectCore.getInstance().start(context);
    }

    /**
     * Init the BrariNex tracking with location services.
     *
     * @param context the context
     * @deprecated This method will initialize the Connected Interactive Tracking plataform
     * with the default config. You should use : {@link #init(ConnectTrackerOptions)}
     */
    @Deprecated
    public static void initWithLocationServices(Context context) {
        if (_sandboxMode) {
            return;
        }
        ConnectCore.getInstance().start(context, true);
    }

    /**
     * Init the BrariNex tracking with location services.
     *
     * @param context                   the context
     * @param useGooglePlayLocationApis - location updates come from Android's LocationManager either way
     * @deprecated This method will initialize the Connected Interactive Tracking plataform
     * with the default config. You should use : {@link #init(ConnectTrackerOptions)}
     */
    @Deprecated
    public static void initWithLocationServices(Context context, boolean useGooglePlayLocationApis) {
        if (_sandboxMode) {
            ConnectLogger.logWarning("init sandbox mode", true);
            return;
        }
        ConnectCore.getInstance().start(context, true);
    }

    /**
     * Init tracking with a sender id.
     *
     * @param context  the context
     * @param senderId the senderId
     * @deprecated This method will initialize the Connected Interactive Tracking plataform
     * with the default config. You should use : {@link #init(ConnectTrackerOptions)} and
     * {@link #initPushNotifications()} or {@link #initPushNotifications(String senderId)}.
     */
    @Deprecated
    public static void init(Context context, String senderId) {
        // Unlike the other init overloads, this one does not consult the sandbox flag.
        ConnectSenderConfig.setSenderId(senderId);
        ConnectCore.getInstance().start(context);
    }

    /**
     * Init tracking
     *
     * @param context
     * @param useGooglePlayLocationApis - whether to start with location services
     * @deprecated This method will initialize the Connected Interactive Tracking plataform
     * with the default config. You should use : {@link #init(ConnectTrackerOptions)} and
     * {@link #initPushNotifications(String senderId)}
     */
    @Deprecated
    public static void init(Context context, boolean useGooglePlayLocationApis) {
        if (_sandboxMode) {
            ConnectLogger.logWarning("init sandbox mode", true);
            return;
        }

        ConnectCore.getInstance().start(context, useGooglePlayLocationApis);
    }

    /**
     * Attach the current context to continue with the tracking.
     */
    protected static void setContext(Context context) {
        ConnectCore.getInstance().attachContext(context);
    }

    /**
     * Set the Notification with a specifc configuration.
     *
     * @param connectPushNotification the notification
     * @deprecated Use setNotification to the ConnectTrackerOptions.
     */
    @Deprecated
    public static void setNotification(ConnectPushNotification connectPushNotification) {
        if (_sandboxMode) {
            ConnectLogger.logWarning("Set notifications: [" + connectPushNotification.toString() + "]");
            return;
        }

        ConnectCore.getInstance().setNotification(connectPushNotification);
    }

    /**
     * Gets the notification.
     *
     * @return the notification
     */
    public static ConnectPushNotification getNotification() {
        return ConnectCore.getInstance().connectPushNotification;
    }

    /**
     * Stores the FCM registration token and sends it to the server.
     *
     * @param registrationToken the registration token
     */
    protected static void fcmRegister(String registrationToken) {
        // The token is saved under the key "registrantion_token" exactly as spelled. Readers must
        // use the same key.
        if (_sandboxMode) {
            ConnectLogger.logWarning("FCM Register token: [" + registrationToken + "]", true);
            return;
        }

        ConnectCore connectCore = ConnectCore.getInstance();

        SharedPreferences preferences = ConnectConfig.getInstance().getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("registrantion_token", registrationToken);
        editor.apply();

        // Registration runs on its own thread, so this method returns before the server call
        // completes.
        new Thread(new ConnectCore.TokenRegistrationTask(connectCore, registrationToken)).start();

        // "sentTokenToServer" is set as soon as the task is started, not when it succeeds. It
        // lives in the default preferences, not the SDK preferences file.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(connectCore.context);
        editor = sharedPref.edit();
        editor.putBoolean("sentTokenToServer", true);
        editor.apply();
    }

    /**
     * Track a simple event.
     *
     * @param name the name of the event
     * @return true, if event has been tracked success flag.
     */
    public static boolean trackEvent(String name) {
        // Sandbox mode reports success without tracking anything.
        if (ConnectTracker._sandboxMode) {
            ConnectLogger.logWarning("Track event: [" + name + "]", true);
            return true;
        }

        // The name-only form sends an empty value and no attributes.
        return ConnectCore.getInstance().trackEventInternal(name, "", null);
    }

    /**
     * Track an event with additional info.
     *
     * @param name       the name
     * @param value      the value
     * @param attributes the attributes
     * @return true, if event has been tracked success flag.
     */
    public static boolean trackEvent(final String name, final String value, final Pair<String, String> attributes) {
        if (ConnectTracker._sandboxMode) {
            ConnectLogger.logWarning(String.format("Track event: [%s], [%s], [%s]", name, value, String.valueOf(attributes)), true);
            return true;
        }

        return ConnectCore.getInstance().trackEventInternal(name, value, attributes);
    }

    /**
     * Track an event with additional info.
     *
     * @param name  the name
     * @param value the value
     * @return true, if event has been tracked success flag.
     */
    public static boolean trackEvent(final String name, final String value) {
        if (ConnectTracker._sandboxMode) {
            ConnectLogger.logWarning(String.format("Track event: [%s], [%s]", name, value), true);
            return true;
        }

        return ConnectCore.getInstance().trackEventInternal(name, value, null);
    }

    /**
     * Init the push notifications.
     *
     * @param senderId the senderId
     * @deprecated Used only for backwards compatibility.
     */
    @Deprecated
    public static void initPushNotifications(String senderId) {
        if (_sandboxMode) {
            ConnectLogger.logWarning("Init push notifications sender ID: [" + senderId + "]", true);
            return;
        }

        ConnectCore.getInstance().initPushNotifications();
    }

    /**
     * Init the push notifications.
     */
    @Deprecated
    public static void initPushNotifications() {
        // This overload runs regardless of the sandbox flag.
        ConnectCore.getInstance().initPushNotifications();
    }

    /**
     * Gets the shared preferences.
     *
     * @return the shared preferences
     */
    public static SharedPreferences getSharedPreferences() {
        return ConnectConfig.getInstance().getPreferences();
    }

    /**
     * Gets the activity class name.
     *
     * @return the activity class name
     */
    protected static String getNotificationActivityClass() {
        // Returns null when no activity class was ever stored.
        return ConnectCore.getInstance().appContext.getPreferences().getString("notificationActivityClass", null);
    }

    /**
     * Sets the notification small icon.
     *
     * @param smallIcon the new notification small icon
     */
    protected static void setNotificationSmallIcon(int smallIcon) {
        ConnectCore.getInstance().setNotificationSmallIcon(smallIcon);
    }

    /**
     * Called when your application is going to second plane or terminate.
     *
     * @deprecated This method does nothing.
     */
    @Deprecated
    public static void onPause() {
    }

    /**
     * Called when your application resumes.
     *
     * @deprecated This method does nothing.
     */
    @Deprecated
    public static void onResume() {
    }

    /**
     * Pause all the location services of the plattorm.
     *
     * We recommend you to call this method when your application is going
     * to second plane or terminate.
     */
    public static void onStop() {
        ConnectCore.getInstance().pauseTracking();
    }

    /**
     * Marks that a location permission request is pending.
     */
    public static void onWillRequestLocationPermission() {
        // The flag is only recorded here. Location updates start in onLocationPermissionGranted.
        ConnectCore.getInstance().locationPermissionPending = true;
    }

    /**
     * Starts the location updates after the permission was granted.
     */
    public static void onLocationPermissionGranted() {
        ConnectCore connectCore = ConnectCore.getInstance();
        // The pending flag is cleared before updates start.
        connectCore.locationPermissionPending = false;
        connectCore.startLocationUpdates();
    }

    /**
     * Pauses the tracking after the permission was denied.
     */
    public static void onLocationPermissionDenied() {
        ConnectCore connectCore = ConnectCore.getInstance();
        // Tracking is paused before the pending flag is cleared.
        connectCore.pauseTracking();
        connectCore.locationPermissionPending = false;
    }
}
