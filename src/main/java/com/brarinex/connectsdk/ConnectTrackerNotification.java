/*
 * Receives Firebase pushes, decides whether the SDK should handle them, and posts them as system
 * notifications. onMessageReceived filters on the is_ci_notification data flag and skips message
 * ids already stored in the notification table. It then builds either a notification that opens
 * the deep link or one that opens an activity taken from preferences or the app launcher. After
 * either branch the message id is inserted into the table, so a repeated delivery is dropped.
 * Token refreshes are forwarded to ConnectCore for registration.
 */
package com.brarinex.connectsdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Firebase messaging service that shows the push notifications sent for the SDK.
 */
public class ConnectTrackerNotification extends FirebaseMessagingService {

    /**
     * The service entry point delegates to the static overload, so an app with its own messaging
     * service can forward messages here.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        onMessageReceived(this, remoteMessage);
    }

    public static void onMessageReceived(Context context, RemoteMessage remoteMessage) {
        if (ConnectTracker._sandboxMode) {
            ConnectLogger.logWarning("onMessageReceived", true);
            return;
        }

        ConnectAppContext connectAppContext = new ConnectAppContext(context);
        String appName = "";
        try {
            ConnectLogger.logDebug("Push notification received.", true);

            Map<String, String> notificationData = remoteMessage.getData();

            String isCiNotification = notificationData.get("is_ci_notification");
            // Determine if this notification was meant to be intercepted by the SDK or not.
            if (isCiNotification != null && !isCiNotification.equals("")) {
                // parseBoolean accepts only "true", in any letter case. Values such as "yes" or
                // "1" make the SDK ignore the message.
                if (!Boolean.parseBoolean(isCiNotification)) {
                    ConnectLogger.log("Notification will not be handled by the SDK.", true);
                    return;
                }
            } else {
                ConnectLogger.log("Notification will not be handled by the SDK.", true);
                return;
            }

            String deepLink = notificationData.get("deep_link");
            String message = notificationData.get("message");
            String messageId = notificationData.get("message_id");
            String messageIdGoogleId = remoteMessage.getMessageId();
            long sentTime = remoteMessage.getSentTime();

            ConnectLogger.logDebug(String.format("Push notification data: Message Id: %s, Message: %s, Deep Link: %s, MessageId: %s, Sent Time: %s", messageId, message, deepLink, messageIdGoogleId, sentTime));

            try {
                // If the label lookup fails, appName stays empty and the notification gets an
                // empty title.
                ApplicationInfo applicationInfo = connectAppContext.context.getApplicationInfo();
                int stringId = applicationInfo.labelRes;
                appName = connectAppContext.context.getString(stringId);
            } catch (Exception e) {
            }

            // Check if this message already exists in database.
            boolean alreadyExistNotification;
            ConnectDatabase connectDatabase = connectAppContext.getDatabase();

            SQLiteDatabase readableDatabase = connectDatabase.getHelper().getReadableDatabase();
            String selection = "message_id = ?";
            String[] selectionArgs = {messageId};
            Cursor cursor = readableDatabase.query(
                    "notification",
                    null,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null
            );

            // Any row with the same message_id means this message was already handled.
            alreadyExistNotification = cursor.getCount() > 0;
            cursor.close();
            // The helper is closed after the read; the insert further down reopens it for writing.
            connectDatabase.getHelper().close();

            if (!alreadyExistNotification) {

                // A non-empty deep_link selects the branch that opens the link; otherwise an
                // activity is launched.
                if (!ConnectStringUtils.isEmpty(deepLink)) {

                    ConnectPushNotification connectPushNotification = ConnectTracker.getNotification();

                    // When no notification was configured, a new one is used with the app
                    // context's small icon resource.
                    if (connectPushNotification == null) {
                        //The internal ConnectPushNotification will be used.
                        connectPushNotification = new ConnectPushNotification(connectAppContext.context);
                        connectPushNotification.setSmallIcon(connectAppContext.getSmallIconResource());
                        ConnectLogger.log();
                    }

                    // This branch starts from the channel builder instead of build(), so only the
                    // icon comes from the configuration; the sound comes from DEFAULT_SOUND.
                    Notification.Builder mBuilder = ConnectPushNotification.getDefaulNotificationBuilder(connectAppContext.context)
                            .setAutoCancel(true)
                            .setSmallIcon(connectPushNotification.getNotificationIcon())
                            .setContentTitle(appName)
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .setContentText(message);
                    NotificationManager mNotificationManager = (NotificationManager) connectAppContext.context.getSystemService(Context.NOTIFICATION_SERVICE);


                    Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
                    notificationIntent.putExtra("message_id", messageId);

                    // The deep link becomes the intent data, so the system picks the activity that
                    // handles that URI.
                    Uri data = Uri.parse(deepLink);

                    notificationIntent.setData(data);

                    PendingIntent intent = PendingIntent.getActivity(connectAppContext.context, 0,
                            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    mBuilder.setContentIntent(intent);

                    if (ConnectResourceHelper.isIconValid(connectAppContext.context, connectPushNotification.get_smallIcon())) {
                        // messageId is the tag and the truncated current time is the id, so each
                        // message gets its own notification. Nothing is posted when the resolved
                        // icon is invalid.
                        mNotificationManager.notify(messageId, (int) System.currentTimeMillis(), mBuilder.build());
                    }

                } else {
                    ConnectLogger.log();
                    String notificationActivityClassName = null;
                    Class notificationActivityClass = null;
                    try {
                        // The file name is derived from the package, for example
                        // "BrariNexPrefsFile_com.example.app".
                        String sharedPrefsFile = "BrariNexPrefsFile_" + connectAppContext.context.getPackageName();
                        SharedPreferences preferences = connectAppContext.context.getSharedPreferences(sharedPrefsFile, Context.MODE_PRIVATE);
                        notificationActivityClassName = preferences.getString("notificationActivityClass", null);
                        // A missing key gives null, and Class.forName(null) throws, which sends
                        // control to the launcher-activity fallback below.
                        notificationActivityClass = Class.forName(notificationActivityClassName);
                    } catch (Exception ex) {
                        ConnectLogger.logError();
                        try {
                            // getLaunchIntentForPackage returns null when the app has no launcher
                            // activity. The resulting exception leaves both class values null, and
                            // the notification then has no tap action.
                            Intent launchIntent = connectAppContext.context.getPackageManager().getLaunchIntentForPackage(connectAppContext.context.getPackageName());
                            ComponentName launchComponentName = launchIntent.getComponent();

                            notificationActivityClassName = launchComponentName.getClassName();
                            notificationActivityClass = Class.forName(notificationActivityClassName);
                        } catch (Exception ex2) {
                            ConnectLogger.logError();
                            notificationActivityClassName = null;
                            notificationActivityClass = null;
                        }
                    }


                    PendingIntent intent = null;

                    if (notificationActivityClass != null) {
                        Intent notificationIntent = new Intent();
                        notificationIntent.setClassName(connectAppContext.context, notificationActivityClassName);
                        notificationIntent.putExtra("message_id", messageId);
                        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Every message uses request code 0 and an intent to the same class, so
                        // FLAG_UPDATE_CURRENT updates one shared PendingIntent with the newest
                        // message_id. SINGLE_TOP lets an activity already on top receive the
                        // intent instead of a new copy.
                        intent = PendingIntent.getActivity(connectAppContext.context, 0,
                                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    ConnectLogger.log();


                    ConnectPushNotification connectPushNotification = ConnectTracker.getNotification();

                    if (connectPushNotification == null) {
                        //The internal ConnectPushNotification will be used.
                        connectPushNotification = new ConnectPushNotification(connectAppContext.context);
                        connectPushNotification.setSmallIcon(connectAppContext.getSmallIconResource());
                        ConnectLogger.log();
                    }


                    // build() supplies the icon, sound and channel; the chained calls add the
                    // title, the text and the default sound.
                    Notification.Builder mBuilder = connectPushNotification.build()
                            .setContentTitle(appName)
                            .setContentText(message)
                            .setAutoCancel(true)
                            .setDefaults(Notification.DEFAULT_SOUND);

                    if (intent != null) {
                        mBuilder.setContentIntent(intent);
                    }

                    NotificationManager notificationManager = (NotificationManager) connectAppContext.context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (ConnectResourceHelper.isIconValid(connectAppContext.context, connectPushNotification.get_smallIcon())) {
                        // The static counter gives each notification in this process a new id, so
                        // earlier notifications are not replaced.
                        notificationManager.notify(ConnectAppContext.notificationCounter++, mBuilder.build());
                    }
                }

                // The id is recorded whether or not a notification was posted, so a message
                // skipped for an invalid icon is still marked as handled.
                ConnectDatabase insertDatabase = connectAppContext.getDatabase();
                ContentValues data = new ContentValues();
                data.put("message_id", messageId);
                SQLiteDatabase db = insertDatabase.getHelper().getWritableDatabase();
                db.insert("notification", null, data);
                insertDatabase.getHelper().close();

            } else {
                ConnectLogger.logDebug("Notification already exists in database.");
            }


        } catch (Exception ex) {
            // Any failure, including a database error, is logged, and the message is dropped
            // without rethrowing.
            ConnectLogger.log("Not possible to show push notification.", true);
            ConnectLogger.logError();
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d("[ConnectSdk]", "FCM - internal receiver firebase id received");
        // Forwards to the static method, which other services can call in the same way with their
        // own tokens.
        onNewTokenRegistered(s);
    }

    public static void onNewTokenRegistered(String s) {
        try {
            ConnectLogger.logDebug("ConnectTrackerListener - FCM - onNewToken");
            // Registration errors are logged and swallowed, so a token refresh never throws out of
            // the service.
            ConnectCore.getInstance().registerFcmToken(s);
        } catch (Exception e) {
            ConnectLogger.logError();
        }
    }
}
