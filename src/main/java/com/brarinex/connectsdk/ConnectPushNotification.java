/*
 * Builds the Android notification used for SDK pushes and creates the notification channel it
 * posts to. Callers set icon, sound and channel texts, then build() starts from
 * getDefaulNotificationBuilder, resolves the icon through getNotificationIcon, and applies sound
 * and auto-cancel. On API 26 and later, both the channel and the channel-aware Builder constructor
 * are reached through reflection. ensureNotificationChannel reads the channel name and description
 * from the SDK preferences, not from this object's fields. Every builder and the channel use the
 * one static channelId, so all posts land in that channel.
 */
package com.brarinex.connectsdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.lang.reflect.Constructor;

public class ConnectPushNotification {
    /**
     * -1 means no icon was set. getNotificationIcon then resolves a fallback, as for any invalid
     * icon.
     */
    private int smallIcon = -1;
    private Uri sound = null;
    private String activityClass = null;
    /**
     * Shared by every instance and by the static helpers, so the channel that is created and the
     * channel the builders post to always match.
     */
    private static String channelId = "CONNECT_TRACKER_CHANNEL_ID";
    private String channelName;
    private String channelDescription;

    private Context context;

    /**
     * In sandbox mode the constructor returns before storing the context, which leaves context and
     * activityClass null. Otherwise the activity class defaults to the class name of the passed
     * context.
     */
    public ConnectPushNotification(Context context) {
        if (ConnectTracker._sandboxMode) {
            ConnectLogger.logWarning("onResume");
            return;
        }

        this.context = context;
        this.activityClass = context.getClass().getName();
        ConnectLogger.log();
    }

    public void setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
    }

    public void setSound(Uri sound) {
        this.sound = sound;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setChannelDescription(String channelDescription) {
        this.channelDescription = channelDescription;
    }

    public Notification.Builder build() {
        Notification.Builder result = getDefaulNotificationBuilder(context);
        // getNotificationIcon may replace smallIcon with a fallback, so the get_smallIcon call
        // below returns the resolved icon rather than the raw setting.
        int smallNotificationIcon = getNotificationIcon();
        // If no candidate icon is valid, the builder gets no small icon here; callers check
        // validity again before they notify.
        if (ConnectResourceHelper.isIconValid(context, smallNotificationIcon)) {
            result.setSmallIcon(get_smallIcon());
        }
        // A null sound falls back to the system's default notification sound.
        if (get_sound() != null) {
            result.setSound(get_sound());
        } else {
            result.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        result.setAutoCancel(true);
        return result;
    }

    /**
     * Gets the notification icon, falling back to the package icon or a system icon
     * when the configured one is not valid.
     *
     * @return the notification icon
     */
    public int getNotificationIcon() {
        int smallIcon = get_smallIcon();

        // The result is written back to the field, so later get_smallIcon calls see the resolved
        // icon.
        if (ConnectResourceHelper.isIconValid(context, smallIcon)) {
            this.smallIcon = smallIcon;
        } else {
            // The fallback order is the configured icon, then the resource id looked up by the
            // package name, then the platform info icon. If none is valid, the field keeps its
            // previous value, and that value is returned.
            int packageIcon = ConnectResourceHelper.getResourceId(context, context.getPackageName());
            if (packageIcon != -1 && ConnectResourceHelper.isIconValid(context, packageIcon)) {
                this.smallIcon = packageIcon;
            } else if (ConnectResourceHelper.isIconValid(context, android.R.drawable.ic_menu_info_details)) {
                this.smallIcon = android.R.drawable.ic_menu_info_details;
            }
        }
        return this.smallIcon;
    }

    /**
     * Runs only on API 26 and later. Each reflective step has its own try, so a failure to enable
     * vibration does not stop the description from being set, and a null channel skips creation.
     */
    static void ensureNotificationChannel(NotificationManager notificationManager) {
        if (isOreoOrLater()) {
            Object notificationChannel = newNotificationChannelObject();
            try {
                if (notificationChannel != null) {
                    notificationChannel.getClass().getMethod("enableVibration", boolean.class).invoke(notificationChannel, true);
                }
            } catch (Exception e) {
            }

            try {
                if (notificationChannel != null) {
                    // The description comes from the preferences key channelDescription; a missing
                    // or empty value leaves the channel without one.
                    String description = ConnectCore.getInstance().appContext.getPreferences().getString("channelDescription", null);
                    if (!ConnectStringUtils.isEmpty(description)) {
                        notificationChannel.getClass().getMethod("setDescription", String.class).invoke(notificationChannel, description);
                    }
                }
            } catch (Exception e) {
            }

            if (notificationChannel != null) {
                try {
                    // createNotificationChannel is looked up with the NotificationChannel class as
                    // its parameter type. Any failure is logged, not thrown.
                    notificationManager.getClass().getMethod("createNotificationChannel", Class.forName("android.app.NotificationChannel")).invoke(notificationManager, notificationChannel);
                } catch (Exception e) {
                    ConnectLogger.log("Not possible to create notification channel", true);
                }
            }
        }
    }

    private static Object newNotificationChannelObject() {
        Object result = null;

        try {
            Class<?> notificationChannelClass = Class.forName("android.app.NotificationChannel");
            Constructor<?> ctor = notificationChannelClass.getConstructor(new Class[]{String.class, CharSequence.class, Integer.TYPE});
            // The channel name comes from the preferences key channelName and the importance is
            // high. On failure null is returned, and callers then skip channel setup.
            result = ctor.newInstance(channelId, ConnectCore.getInstance().appContext.getPreferences().getString("channelName", null), NotificationManager.IMPORTANCE_HIGH);
        } catch (Exception e) {
            ConnectLogger.log("Not possible to create notification channel", true);
        }

        return result;
    }

    private static boolean isOreoOrLater() {
        // N_MR1 is API 25, so this is true from API 26, where notification channels exist.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1;
    }

    public static Notification.Builder getDefaulNotificationBuilder(Context context) {
        Notification.Builder result = new Notification.Builder(context);
        try {
            if (isOreoOrLater()) {
                // Replaces the plain Builder(Context) with the Builder(Context, String) bound to
                // channelId. If that constructor fails, the plain builder is kept.
                Object channelBuilder = newBuilderReflective(context, channelId);
                if (channelBuilder != null) {
                    result = (Notification.Builder) channelBuilder;
                }
            }
        } catch (Exception e) {
            ConnectLogger.logError();
        }

        return result;
    }

    private static Object newBuilderReflective(Context context, String channelId) {
        Object result = null;
        try {
            Class<?> builderClass = Class.forName("android.app.Notification$Builder");
            Constructor<?> definedBuilderCtor = builderClass.getDeclaredConstructor(new Class[]{Class.forName("android.content.Context"), String.class});
            result = definedBuilderCtor.newInstance(context, channelId);
        } catch (Exception e) {
        }

        return result;
    }


    /**
     * Gets the small icon.
     *
     * @return the small icon
     */
    public int get_smallIcon() {
        return smallIcon;
    }

    /**
     * Gets the sound resource.
     *
     * @return the sound resource.
     */
    public Uri get_sound() {
        return sound;
    }

    /**
     * Gets the Activity Class name to start when the Notification is clicked.
     *
     * @return the Activity Class name to start when the Notification is clicked.
     */
    public String get_activityClass() {
        return activityClass;
    }

    public String get_channelName() {
        // A null or empty name yields the default "App".
        return ConnectStringUtils.isEmpty(channelName) ? "App" : channelName;
    }

    public String get_channelDescription() {
        return channelDescription;
    }

}
