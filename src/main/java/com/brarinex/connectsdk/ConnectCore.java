/*
 * Holds the tracker's one shared state and does its work. start keeps the application context, a
 * tracking id for this install and the database, and may start GPS updates. trackEventInternal
 * builds an event's parameters and posts them from a new thread through send. The push methods
 * store notification settings in the SDK preferences. start must run first, because
 * trackEventInternal refuses events while context is null. The location listener writes
 * lastLocation on the main looper, and each event reads it once.
 */
package com.brarinex.connectsdk;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.UUID;

/**
 * The tracker's state and work behind ConnectTracker: the app's context, the tracking settings,
 * push setup, the events sent to the tracking server and the last known location.
 */
class ConnectCore {
    static final String SDK_VERSION = "1.0.0";

    /**
     * Created eagerly, so every caller of getInstance shares this one object and its fields.
     */
    private static final ConnectCore instance = new ConnectCore();

    Context context;
    ConnectAppContext appContext;
    ConnectTrackerCallback connectTrackerCallback;
    List<String> optoutFields;
    ConnectPushNotification connectPushNotification;
    /**
     * While this is true, start does not call startLocationUpdates even when location services are
     * asked for.
     */
    boolean locationPermissionPending;

    private boolean useLocationServices;
    private Location lastLocation;
    /**
     * Runs on the main looper given to requestLocationUpdates, and keeps only the latest fix.
     */
    private final LocationListener locationListener = location -> lastLocation = location;

    static ConnectCore getInstance() {
        return instance;
    }

    void start(Context context) {
        start(context, false);
    }

    /**
     * Opens the SDK preferences, with a tracking id kept for this install, and the database. With
     * location services, updates start unless a permission request is pending.
     */
    void start(Context context, boolean useLocationServices) {
        // Must come first, because the preferences and the database below are reached through
        // appContext.
        attachContext(context);
        SharedPreferences preferences = appContext.getPreferences();
        // The id is written only when it is missing, so it stays the same across starts and every
        // event of this install carries it.
        if (preferences.getString("trackingId", null) == null) {
            preferences.edit().putString("trackingId", UUID.randomUUID().toString()).apply();
        }
        ConnectDatabase database = appContext.getDatabase();
        // Opening a writable database makes the helper run onCreate on first use, which creates
        // the notification table. The helper is then closed, so no connection stays open.
        database.getHelper().getWritableDatabase();
        database.getHelper().close();

        // Kept for startLocationUpdates, which returns at once when this is false, even if it is
        // called later from elsewhere.
        this.useLocationServices = useLocationServices;
        if (useLocationServices && !locationPermissionPending) {
            startLocationUpdates();
        }
    }

    void attachContext(Context context) {
        // Keeps the application context rather than the one passed in, so an Activity handed to
        // start is not held after it ends.
        this.context = context.getApplicationContext();
        this.appContext = new ConnectAppContext(this.context);
    }

    /**
     * Keeps the notification and stores what the channel and the notification receiver read.
     */
    void setNotification(ConnectPushNotification connectPushNotification) {
        this.connectPushNotification = connectPushNotification;
        appContext.getPreferences().edit()
                .putString("notificationActivityClass", connectPushNotification.get_activityClass())
                .putString("channelName", connectPushNotification.get_channelName())
                .putString("channelDescription", connectPushNotification.get_channelDescription())
                .apply();
        // -1 means no icon was given. The preference is then left alone and getSmallIconResource
        // falls back to the app's icon.
        if (connectPushNotification.get_smallIcon() != -1) {
            setNotificationSmallIcon(connectPushNotification.get_smallIcon());
        }
    }

    void setNotificationSmallIcon(int smallIcon) {
        appContext.getPreferences().edit().putInt("smallIcon", smallIcon).apply();
    }

    void initPushNotifications() {
        ConnectPushNotification.ensureNotificationChannel((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    void registerFcmToken(String token) {
        ConnectTracker.fcmRegister(token);
    }

    /**
     * Sends the event on a background thread, and reports the server's answer to the callback on
     * that thread. Returns false, sending nothing, before start and for an opted-out name.
     */
    boolean trackEventInternal(String name, String value, Pair<String, String> attributes) {
        // Before start, context is null. An opted-out name is refused in the same way: a warning
        // is logged, false is returned, and no callback runs.
        if (context == null || (optoutFields != null && optoutFields.contains(name))) {
            ConnectLogger.logWarning("Event not tracked: [" + name + "]", true);
            return false;
        }
        final ConnectTrackerEvent event = new ConnectTrackerEvent();
        event.setName(name);
        event.setValue(value);
        event.setTrackingId(appContext.getPreferences().getString("trackingId", null));
        event.setSdkVersion(SDK_VERSION);
        event.setImpressionId(UUID.randomUUID().toString());
        event.setTimestamp(System.currentTimeMillis());

        // Copied into a local, so the sending thread reports to the callback that was set when
        // this call began.
        final ConnectTrackerCallback callback = connectTrackerCallback;
        if (callback != null) {
            callback.onWillTrackEvent(event);
        }
        // The CI_NAME and CI_APP_KEY entries are added to the event's own parameters. For
        // trackEvent("purchase", "9.99"), CI_NAME is "purchase".
        final Bundle parameters = event.toParameterBundle();
        parameters.putString("CI_NAME", event.getName());
        parameters.putString("CI_APP_KEY", ConnectConfig.getInstance().appKey);
        if (attributes != null) {
            parameters.putString("CI_ATTRIBUTE_NAME", attributes.first);
            parameters.putString("CI_ATTRIBUTE_VALUE", attributes.second);
        }
        // Read once into a local, because the listener may replace lastLocation on the main looper
        // while this runs.
        Location location = lastLocation;
        if (location != null) {
            parameters.putString("CI_LATITUDE", String.valueOf(location.getLatitude()));
            parameters.putString("CI_LONGITUDE", String.valueOf(location.getLongitude()));
        }

        // The network call runs off the calling thread. onEventTracked or onEventTrackFailed is
        // then called on this new thread, not on the main thread.
        new Thread(() -> {
            boolean tracked = send("track", parameters);
            if (callback != null) {
                if (tracked) {
                    callback.onEventTracked(event);
                } else {
                    callback.onEventTrackFailed(event);
                }
            }
        }).start();
        return true;
    }

    void startLocationUpdates() {
        // Nothing is requested without the ACCESS_FINE_LOCATION grant or when location services
        // were not asked for at start.
        if (!useLocationServices || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Seeds lastLocation with the last GPS fix, so events can carry a position before the
        // first update arrives.
        Location known = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (known != null) {
            lastLocation = known;
        }
        // Asks for an update at most every 60000 ms or after 10 m of movement.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 10, locationListener, Looper.getMainLooper());
    }

    void pauseTracking() {
        // Before start there is no context and so no listener to remove.
        if (context != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        }
    }

    /**
     * Posts the parameters as a form to the tracking server's path; true when it answers 2xx.
     */
    static boolean send(String path, Bundle parameters) {
        try {
            Uri.Builder form = new Uri.Builder();
            for (String key : parameters.keySet()) {
                // Keys with null values are left out of the form, so the server never receives an
                // empty parameter for them.
                if (parameters.getString(key) != null) {
                    form.appendQueryParameter(key, parameters.getString(key));
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(ConnectConfig.getInstance().serverUrl + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                // The encoded query of the builder serves as the x-www-form-urlencoded body, for
                // example "CI_NAME=purchase&CI_APP_KEY=...", written as UTF-8.
                out.write(form.build().getEncodedQuery().getBytes("UTF-8"));
            }
            // Reading the status sends the request and waits for the answer, which blocks this
            // thread.
            int status = connection.getResponseCode();
            connection.disconnect();
            // Only 2xx counts as success. A 404 or 500 answer returns false in the same way as a
            // failed connection.
            return status >= 200 && status < 300;
        } catch (Exception e) {
            // Every failure, from a bad URL to an I/O error, logs the calling method's name and
            // returns false rather than throwing.
            ConnectLogger.logError();
            return false;
        }
    }

    /**
     * Sends the FCM token with the app key and the sender id to the tracking server.
     */
    static class TokenRegistrationTask implements Runnable {
        /**
         * Used to read the tracking id from the preferences when run, so start must have set
         * appContext beforehand.
         */
        private final ConnectCore connectCore;
        private final String token;

        TokenRegistrationTask(ConnectCore connectCore, String token) {
            this.connectCore = connectCore;
            this.token = token;
        }

        @Override
        public void run() {
            Bundle parameters = new Bundle();
            parameters.putString("CI_TOKEN", token);
            parameters.putString("CI_APP_KEY", ConnectConfig.getInstance().appKey);
            parameters.putString("CI_SENDER_ID", ConnectSenderConfig.getSenderId());
            parameters.putString("CI_TRACKING_ID", connectCore.appContext.getPreferences().getString("trackingId", null));
            // A failure is only logged. The token is not sent again here.
            if (!send("token", parameters)) {
                ConnectLogger.log("FCM token not registered.", true);
            }
        }
    }
}
