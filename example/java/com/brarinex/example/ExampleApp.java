package com.brarinex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.brarinex.connectadsdk.ConnectAd;
import com.brarinex.connectadsdk.ConnectAdBanner;
import com.brarinex.connectadsdk.ConnectAdHelper;
import com.brarinex.connectadsdk.models.AdUnitList;
import com.brarinex.connectsdk.ConnectConfig;
import com.brarinex.connectsdk.ConnectTracker;
import com.brarinex.connectsdk.ConnectTrackerCallback;
import com.brarinex.connectsdk.ConnectTrackerEvent;
import com.brarinex.connectsdk.ConnectTrackerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * How an app uses the library: it tracks an event and shows a banner. Run under Robolectric, its
 * host here, against the server stand-in (see README): mvn -Pexample test -Dserver.url=...
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String serverUrl = System.getProperty("server.url");
        CountDownLatch finished = new CountDownLatch(2);

        // Tracking: the server's URL, then init with the app key, then events.
        ConnectConfig.getInstance().serverUrl = serverUrl;
        ConnectTrackerOptions options = new ConnectTrackerOptions();
        options.setContext(activity);
        options.setAppKey("example-app-key");
        options.setConnectTrackerCallback(new ConnectTrackerCallback() {
            public void onWillTrackEvent(ConnectTrackerEvent event) {
                System.out.println("onWillTrackEvent " + event.getName());
            }

            public void onEventTracked(ConnectTrackerEvent event) {
                System.out.println("onEventTracked " + event.getName());
                finished.countDown();
            }

            public void onEventTrackFailed(ConnectTrackerEvent event) {
                System.out.println("onEventTrackFailed " + event.getName());
                finished.countDown();
            }
        });
        ConnectTracker.init(options);
        ConnectTracker.trackEvent("purchase", "9.99");

        // Ads: start them, map the connected ad unit ids and the API ad, then show a banner.
        ConnectAd.init(activity);
        ConnectAd.adUnitsIds.put("home-google", "ca-app-pub-0000000000000000/0000000000");
        ConnectAd.adUnitsIds.put("home-mopub", "0000000000000000000000000000000");
        ConnectAd.connectedAPIBanner.put(0, serverUrl + "ads/home-banner");
        AdUnitList units = new AdUnitList().add(1, "home-google").add(2, "home-mopub");
        ConnectAdBanner.createAndShowAd(activity, units, ConnectAdHelper.POSITION_BOTTOM, new ConnectAdBanner.OnConnectAdBannerListener() {
            public void onBannerDone(int adType) {
                System.out.println("onBannerDone " + adType);
                finished.countDown();
            }

            public void onBannerFailed(int adType, String error) {
                System.out.println("onBannerFailed " + adType + ": " + error);
            }

            public void onBannerExpanded(int adType) {
            }

            public void onBannerCollapsed(int adType) {
            }

            public void onBannerClicked(int adType) {
            }

            public void onBannerNoAdAvailable() {
                System.out.println("onBannerNoAdAvailable");
            }
        });

        // The ad networks answer on the main looper, the server on other threads.
        for (int i = 0; i < 500 && !finished.await(20, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
