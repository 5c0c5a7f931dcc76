/*
 * Robolectric tests that drive the SDK's static entry points and check what they produce: HTTP
 * requests to a local TestServer, reports to a tracker callback, stored preferences, notification
 * channels, posted notifications and location listeners. setUp points the shared ConnectConfig at
 * a fresh server and clears fields of the ConnectCore singleton, so each test starts
 * uninitialized; tearDown closes the server. The callback changes each event's value before it is
 * sent and queues a line per outcome, and tests poll that queue with a timeout because the outcome
 * arrives after trackEvent has returned.
 */
package com.brarinex.connectsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.brarinex.TestServer;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConnectTrackerTest {
    /**
     * Filled by the callback below; a blocking queue lets a test wait up to five seconds for a
     * report instead of checking at once.
     */
    private final BlockingQueue<String> callbacks = new LinkedBlockingQueue<>();
    private final ConnectTrackerCallback callback = new ConnectTrackerCallback() {
        @Override
        public void onWillTrackEvent(ConnectTrackerEvent trackerEvent) {
            // Appends "!" to every tracked value, which is why the request is expected to carry
            // CI_VALUE=9.99! for a value of "9.99"; a null value would become "null!" by string
            // concatenation.
            trackerEvent.setValue(trackerEvent.getValue() + "!");
        }

        @Override
        public void onEventTracked(ConnectTrackerEvent trackerEvent) {
            // Entries read "tracked <name>" or "failed <name>", the exact strings the assertions
            // compare against.
            callbacks.add("tracked " + trackerEvent.getName());
        }

        @Override
        public void onEventTrackFailed(ConnectTrackerEvent trackerEvent) {
            callbacks.add("failed " + trackerEvent.getName());
        }
    };
    private Application app;
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new TestServer();
        // ConnectConfig and ConnectCore are reached through getInstance and outlive a single test,
        // so the server URL, the sandbox flag and the core fields are reset here, or one test's
        // init would leak into the next.
        ConnectConfig.getInstance().serverUrl = server.url();
        ConnectTracker._sandboxMode = false;
        ConnectCore core = ConnectCore.getInstance();
        core.context = null;
        core.connectTrackerCallback = null;
        core.optoutFields = null;
        core.connectPushNotification = null;
        core.locationPermissionPending = false;
    }

    @After
    public void tearDown() {
        server.close();
    }

    private ConnectTrackerOptions options() {
        ConnectTrackerOptions options = new ConnectTrackerOptions();
        options.setContext(app);
        options.setAppKey("key-1");
        options.setConnectTrackerCallback(callback);
        // "skipped" is opted out, so tracking an event of that name must be refused.
        options.setOptoutFields(new String[]{"skipped"});
        return options;
    }

    private Activity activity() {
        // setup() takes the activity through its lifecycle; ConnectPushNotification is given it,
        // and the tests later expect its class name as the notification's target activity.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void initStoresPushNotificationAndCreatesChannel() {
        ConnectPushNotification push = new ConnectPushNotification(activity());
        push.setChannelName("Offers");
        push.setChannelDescription("Weekly offers");
        ConnectTrackerOptions options = options();
        options.setConnectPushNotification(push);

        ConnectTracker.init(options);

        assertSame(push, ConnectTracker.getNotification());
        assertEquals(Activity.class.getName(), ConnectTracker.getNotificationActivityClass());
        // init must have created this channel, under this fixed id, with the name and description
        // from the push settings.
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("CONNECT_TRACKER_CHANNEL_ID");
        assertEquals("Offers", channel.getName());
        assertEquals("Weekly offers", channel.getDescription());
    }

    @Test
    public void trackEventSendsEventAndReportsTracked() throws Exception {
        ConnectTracker.init(options());

        // The varargs pair becomes the CI_ATTRIBUTE_NAME and CI_ATTRIBUTE_VALUE fields checked
        // below.
        assertTrue(ConnectTracker.trackEvent("purchase", "9.99", new Pair<>("sku", "A1")));

        String request = server.take(5000);
        assertTrue(request, request.startsWith("POST /track "));
        // Each field is checked with contains, so the order of fields in the body does not matter.
        for (String part : new String[]{"CI_NAME=purchase", "CI_APP_KEY=key-1", "CI_VALUE=9.99!", "CI_ATTRIBUTE_NAME=sku", "CI_ATTRIBUTE_VALUE=A1", "CI_CONNECTSDK_VERSION=1.0.0"}) {
            assertTrue(request, request.contains(part));
        }
        assertEquals("tracked purchase", callbacks.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void eventIsNotSentWhenOptedOutNotStartedOrInSandbox() throws Exception {
        // Before any init, trackEvent returns false.
        assertFalse(ConnectTracker.trackEvent("open"));

        ConnectTracker.init(options());
        // An opted-out event name returns false even after init.
        assertFalse(ConnectTracker.trackEvent("skipped", "1"));

        ConnectTrackerOptions sandbox = options();
        sandbox.setSandboxMode(true);
        sandbox.setAppKey("sandbox-key");
        ConnectTracker.init(sandbox);
        // In sandbox mode trackEvent still returns true, yet the 500 ms wait below finds no
        // request at the server.
        assertTrue(ConnectTracker.trackEvent("open"));
        assertTrue(ConnectTracker.trackEvent("open", "1", null));

        assertNull(server.take(500));
        // The sandbox init did not replace the app key stored by the first init.
        assertEquals("key-1", ConnectConfig.getInstance().appKey);
    }

    @Test
    public void deprecatedBooleanInitsStartTrackingOutsideSandbox() throws Exception {
        ConnectTracker.init(options());
        // These older boolean inits, called after init, still leave events sent to the server.
        ConnectTracker.init(app, true);
        ConnectTracker.initWithLocationServices(app, true);

        assertTrue(ConnectTracker.trackEvent("open", "1"));
        String request = server.take(5000);
        assertTrue(request, request.startsWith("POST /track "));
    }

    @Test
    public void rejectedEventReportsTrackFailed() throws Exception {
        // With every request answered 500, the callback must report a failure rather than success.
        server.status = 500;
        ConnectTracker.init(options());

        assertTrue(ConnectTracker.trackEvent("open"));

        assertEquals("failed open", callbacks.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void newTokenIsStoredAndSentWithSenderId() throws Exception {
        ConnectTracker.init(options());
        ConnectTracker.init(app, "sender-9");

        // The service is built through Robolectric and handed a token directly, as FCM would hand
        // one.
        Robolectric.buildService(ConnectTrackerNotification.class).create().get().onNewToken("token-1");

        String request = server.take(5000);
        assertTrue(request, request.startsWith("POST /token "));
        for (String part : new String[]{"CI_TOKEN=token-1", "CI_APP_KEY=key-1", "CI_SENDER_ID=sender-9"}) {
            assertTrue(request, request.contains(part));
        }
        // The token is read back under this exact preference key, and the sent flag sits in the
        // default preferences.
        assertEquals("token-1", ConnectTracker.getSharedPreferences().getString("registrantion_token", null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));
    }

    /**
     * Builds a push whose data holds the flag, even when it is null, and an optional deep link;
     * the RemoteMessage id is "google-" plus messageId, while the data carries messageId itself.
     */
    private static RemoteMessage message(String flag, String messageId, String deepLink) {
        Map<String, String> data = new HashMap<>();
        data.put("is_ci_notification", flag);
        data.put("message_id", messageId);
        data.put("message", "Hello");
        if (deepLink != null) {
            data.put("deep_link", deepLink);
        }
        return new RemoteMessage(data, "google-" + messageId, 0);
    }

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void pushMessageShowsNotificationForDeepLinkOrActivity() {
        ConnectTracker.init(options());
        ConnectTrackerNotification service = Robolectric.buildService(ConnectTrackerNotification.class).create().get();

        // A message with a deep link opens an ACTION_VIEW intent on that URI.
        service.onMessageReceived(message("TRUE", "m1", "shop://offers/1"));
        Notification link = posted().get(0);
        Intent linkIntent = shadowOf(link.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, linkIntent.getAction());
        assertEquals(Uri.parse("shop://offers/1"), linkIntent.getData());
        // No notification was set and the app has no icon: the platform's info icon stands in.
        assertEquals(android.R.drawable.ic_menu_info_details, link.getSmallIcon().getResId());

        ConnectPushNotification push = new ConnectPushNotification(activity());
        push.setSmallIcon(android.R.drawable.star_on);
        ConnectTracker.setNotification(push);
        // Lowercase "true" is accepted as well as "TRUE"; with an activity now set, the intent
        // targets it and carries the message id.
        service.onMessageReceived(message("true", "m2", null));

        List<Notification> posted = posted();
        assertEquals(2, posted.size());
        // The shadow's list order is not relied on; the new notification is whichever one is not
        // the first.
        Notification shown = posted.get(0) == link ? posted.get(1) : posted.get(0);
        Intent activityIntent = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Activity.class.getName(), activityIntent.getComponent().getClassName());
        assertEquals("m2", activityIntent.getStringExtra("message_id"));
        assertEquals(android.R.drawable.star_on, shown.getSmallIcon().getResId());
    }

    @Test
    public void pushMessageNeedsTheFlagAndIsShownOnce() {
        ConnectTracker.init(options());

        // A null flag and "1" are both ignored, and neither stops a later valid message with the
        // same id from showing.
        ConnectTrackerNotification.onMessageReceived(app, message(null, "m1", null));
        ConnectTrackerNotification.onMessageReceived(app, message("1", "m1", null));
        assertEquals(0, posted().size());

        ConnectTrackerNotification.onMessageReceived(app, message("true", "m1", null));
        // The same message id a second time posts nothing new.
        ConnectTrackerNotification.onMessageReceived(app, message("true", "m1", null));
        assertEquals(1, posted().size());
    }

    @Test
    public void notificationSettingsReachBuilderAndPreferences() {
        ConnectTracker.init(options());
        ConnectPushNotification push = new ConnectPushNotification(activity());
        push.setSmallIcon(android.R.drawable.star_on);
        Uri sound = Uri.parse("content://sounds/ding");
        push.setSound(sound);
        push.setChannelName("Offers");

        ConnectTracker.setNotification(push);
        // This icon goes to the app context's resource, read back below, while the notification
        // built from push keeps push's own star_on.
        ConnectTracker.setNotificationSmallIcon(android.R.drawable.star_off);

        assertSame(push, ConnectTracker.getNotification());
        assertEquals("Offers", ConnectTracker.getSharedPreferences().getString("channelName", null));
        assertEquals(android.R.drawable.star_off, new ConnectAppContext(app).getSmallIconResource());
        Notification notification = push.build().build();
        assertEquals(android.R.drawable.star_on, notification.getSmallIcon().getResId());
        assertEquals(sound, notification.sound);

        ConnectPushNotification invalidIcon = new ConnectPushNotification(app);
        // getNotificationIcon rejects this id and returns the platform info icon.
        invalidIcon.setSmallIcon(0x7f7f0001);
        assertEquals(android.R.drawable.ic_menu_info_details, invalidIcon.getNotificationIcon());
        // No icon set at all: the same fallback.
        assertEquals(android.R.drawable.ic_menu_info_details, new ConnectPushNotification(app).build().build().getSmallIcon().getResId());
    }

    @Test
    public void locationUpdatesFollowPermissionAndStop() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        // Announcing a pending permission request keeps initWithLocationServices from registering
        // a listener.
        ConnectTracker.onWillRequestLocationPermission();
        ConnectTracker.initWithLocationServices(app);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        // Once the grant is reported, exactly one listener is registered.
        ConnectTracker.onLocationPermissionGranted();
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.5);
        location.setLongitude(-73.25);
        shadowOf(locationManager).simulateLocation(location);
        // The listener runs on the main looper, so it is idled to deliver the location before the
        // next event is tracked.
        shadowOf(Looper.getMainLooper()).idle();
        ConnectTracker.trackEvent("visit");
        String request = server.take(5000);
        // The last location rides on the event as CI_LATITUDE and CI_LONGITUDE.
        assertTrue(request, request.contains("CI_LATITUDE=45.5") && request.contains("CI_LONGITUDE=-73.25"));

        // onStop removes the listener.
        ConnectTracker.onStop();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        // After onStop, a grant followed by a denial ends with no listener registered.
        ConnectTracker.onLocationPermissionGranted();
        ConnectTracker.onLocationPermissionDenied();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void notificationIntentServiceHandlesMessageId() throws Exception {
        Intent intent = new Intent(app, NotificationIntentService.class).putExtra("message_id", "m7");

        // startCommand delivers the intent; handling can finish after this returns, so the log is
        // polled below.
        Robolectric.buildService(NotificationIntentService.class, intent).create().startCommand(0, 1);

        String handled = NotificationIntentService.class.getName() + ".onHandleIntent";
        long end = System.currentTimeMillis() + 5000;
        long count = 0;
        // The log is checked every 20 ms for up to five seconds until two "[ConnectSdk]" entries
        // equal to the class name plus ".onHandleIntent" appear, and exactly two are expected.
        while (count < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            count = ShadowLog.getLogsForTag("[ConnectSdk]").stream().filter(log -> log.msg.equals(handled)).count();
        }
        assertEquals(2, count);
    }
}
