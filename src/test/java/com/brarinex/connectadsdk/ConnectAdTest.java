/*
 * Tests the ads SDK under Robolectric against a local TestServer. Listeners turn every callback
 * into a short string on one queue, and await drains that queue while idling the main looper, so
 * events from the looper and from background threads can both be compared in order. The tests
 * cover banners falling through Google and MoPub to the API ad, an interstitial shown in
 * ConnectAdWebViewActivity, rewarded videos, and position codes. Each test's setUp rebuilds the
 * static ConnectAd maps, because they persist between tests.
 */
package com.brarinex.connectadsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.brarinex.TestServer;
import com.brarinex.connectadsdk.activity.ConnectAdWebViewActivity;
import com.brarinex.connectadsdk.models.AdUnitList;
import com.brarinex.connectadsdk.models.RewardItem;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConnectAdTest {
    /** An absolute link keeps its scheme; the protocol-relative image gets one. */
    private static final String AD_HTML = "<a href='https://shop.example/sale'><img src='//cdn.example/a.png'></a>";
    private static final String SHOWN_HTML = "<a href='https://shop.example/sale'><img src='https://cdn.example/a.png'></a>";
    private static final String INVALID_ID = "The connectedAdUnitId you have provided is invalid.";
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private TestServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Serves AD_HTML inside the {"components":{"html":...}} shape that ApiResponse reads.
        server.answer = "{\"components\":{\"html\":\"" + AD_HTML + "\"}}";
        // Runs before every test, because one test sets initialized back to false through
        // reflection.
        ConnectAd.init(RuntimeEnvironment.getApplication());
        // The static maps are cleared before filling, so entries left by an earlier test cannot
        // change which units resolve.
        ConnectAd.adUnitsIds.clear();
        ConnectAd.adUnitsIds.put("google-unit", "ca-app-pub-1/2");
        ConnectAd.adUnitsIds.put("mopub-unit", "mopub-3");
        ConnectAd.connectedAPIBanner.clear();
        ConnectAd.connectedAPIBanner.put(0, server.url() + "ads/banner");
        ConnectAd.connectedAPIIntersistial.clear();
        ConnectAd.connectedAPIIntersistial.put(0, server.url() + "ads/interstitial");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Tries Google first, then MoPub, through their connected ids mapped in setUp.
     */
    private static AdUnitList units() {
        return new AdUnitList().add(1, "google-unit").add(2, "mopub-unit");
    }

    /** Runs the main looper until the given number of events came, from it or from Retrofit's thread. */
    private List<String> await(int count) throws InterruptedException {
        // Returns fewer than count events if the 10 s limit passes, so a missing event shows up as
        // a failed list comparison rather than a hang.
        List<String> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        while (seen.size() < count && System.currentTimeMillis() < end) {
            // Runs the main looper's pending tasks, where the network callbacks arrive. The poll
            // below then waits up to 20 ms for events from other threads.
            shadowOf(Looper.getMainLooper()).idle();
            String event = events.poll(20, TimeUnit.MILLISECONDS);
            if (event != null) {
                seen.add(event);
            }
        }
        return seen;
    }

    private final ConnectAdBanner.OnConnectAdBannerListener bannerListener = new ConnectAdBanner.OnConnectAdBannerListener() {
        public void onBannerDone(int adType) {
            events.add("done " + adType);
        }

        public void onBannerFailed(int adType, String error) {
            events.add("failed " + adType + " " + error);
        }

        public void onBannerExpanded(int adType) {
            events.add("expanded " + adType);
        }

        public void onBannerCollapsed(int adType) {
            events.add("collapsed " + adType);
        }

        public void onBannerClicked(int adType) {
            events.add("clicked " + adType);
        }

        public void onBannerNoAdAvailable() {
            events.add("no ad");
        }
    };

    private final ConnectAdInterstitial.OnConnectAdInterstitialListener interstitialListener = new ConnectAdInterstitial.OnConnectAdInterstitialListener() {
        public void onInterstitialDone(int provider) {
            events.add("done " + provider);
        }

        public void onInterstitialFailed(int provider, String error) {
            events.add("failed " + provider);
        }

        public void onInterstitialClicked(int provider) {
            events.add("clicked " + provider);
        }

        public void onInterstitialClosed(int provider) {
            events.add("closed " + provider);
        }

        public void onInterstitialNoAdAvailable() {
            events.add("no ad");
        }
    };

    private final ConnectAdReward.OnConnectAdRewardListener rewardListener = new ConnectAdReward.OnConnectAdRewardListener() {
        public void onRewardVideoStarted(int adType) {
            events.add("started " + adType);
        }

        public void onRewardVideoClosed(int adType) {
            events.add("closed " + adType);
        }

        public void onRewardVideoClicked(int adType) {
            events.add("clicked " + adType);
        }

        public void onRewardedVideoCompleted(int adType, RewardItem rewardItem) {
            events.add("completed " + adType + " " + rewardItem.getAmount() + " " + rewardItem.getCurrencyType());
        }

        public void onRewardFail(int adType, String message) {
            events.add("failed " + adType);
        }

        public void onRewardNoAdAvailable() {
            events.add("no ad");
        }
    };

    /**
     * Both networks fail and the API ad wins. The banner is then expected to leave the content
     * view and have no children after destroy.
     */
    @Test
    public void bannerFallsThroughNetworksToApiAdAndIsDestroyed() throws Exception {
        ConnectAdBanner banner = ConnectAdBanner.createAndShowAd(activity, units(), ConnectAdHelper.POSITION_BOTTOM, bannerListener);

        // The order matters: type 1 fails, then type 2, and only then does the API ad (type 3)
        // finish.
        assertEquals(Arrays.asList(
                "failed 1 ConnectAdBanner : type = Google, error code = 3",
                "failed 2 ConnectAdBanner : type = MoPub, error code = NO_FILL",
                "done 3"), await(3));
        // The trailing space shows a GET with an empty body. take(0) checks that this request was
        // already recorded.
        assertEquals("GET /ads/banner ", server.take(0));
        WebView webView = (WebView) banner.getChildAt(0);
        assertEquals(SHOWN_HTML, shadowOf(webView).getLastLoadData().data);
        // POSITION_BOTTOM is expected to attach the banner to the activity's content view.
        assertEquals(activity.findViewById(android.R.id.content), banner.getParent());

        banner.destroy();
        assertEquals(0, banner.getChildCount());
    }

    /**
     * resetOrder is called while the only network is still loading. The test expects two Google
     * failures before the API ad, which means the queue started again.
     */
    @Test
    public void bannerOrderResetDuringLoadRestartsQueue() throws Exception {
        ConnectAdBanner banner = ConnectAdBanner.createAndShowAd(activity, new AdUnitList().add(1, "google-unit"), ConnectAdHelper.POSITION_BOTTOM, bannerListener);
        banner.resetOrder();

        List<String> seen = await(4);
        // Only events 0 and 1 and event 3 are checked. Event 2 is left unconstrained.
        assertTrue(seen.toString(), seen.get(0).startsWith("failed 1") && seen.get(1).startsWith("failed 1"));
        assertEquals("done 3", seen.get(3));
    }

    /**
     * An id missing from adUnitsIds fails with INVALID_ID, and with no API URL the banner reports
     * no ad and finishes with -1.
     */
    @Test
    public void bannerWithUnknownUnitAndNoApiAdHasNoAd() throws Exception {
        // With no entry at index 0, the API step has no ad to fetch.
        ConnectAd.connectedAPIBanner.clear();

        // As inflated from a layout, then given its units.
        ConnectAdBanner banner = new ConnectAdBanner(activity, Robolectric.buildAttributeSet().build());
        banner.setOnConnectAdBannerListener(bannerListener);
        banner.setAdUnitId(new AdUnitList().add(1, "unknown-unit"));

        assertEquals(Arrays.asList(
                "failed 1 " + INVALID_ID,
                "failed 3 ConnectAdBanner type: ConnectAd , reason= Ad is not added.Please check dashboard.",
                "no ad",
                "done -1"), await(4));
    }

    /**
     * A 404 answer is expected to surface as an empty API response. Loading is then checked with
     * ConnectAd not initialized.
     */
    @Test
    public void bannerReportsEmptyApiAnswerAndAdsWaitForInit() throws Exception {
        server.status = 404;
        // An empty AdUnitList skips both networks and goes straight to the API ad.
        ConnectAdBanner.createAndShowAd(activity, new AdUnitList(), ConnectAdHelper.POSITION_TOP, bannerListener);
        assertEquals(Arrays.asList(
                "failed 3 ConnectAdBanner type: ConnectAd , reason= API response is empty.",
                "no ad",
                "done -1"), await(3));
        assertEquals("GET /ads/banner ", server.take(0));

        // initialized is private and has no setter, so reflection sets it back to false here.
        Field initialized = ConnectAd.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        ConnectAdBanner.createAndShowAd(activity, units(), ConnectAdHelper.POSITION_TOP, bannerListener);
        ConnectAdInterstitial.showAd(activity, true, interstitialListener, units());
        // Without init, both the banner and the interstitial end at once with done -1.
        assertEquals(Arrays.asList("done -1", "done -1"), await(2));
        // null within 0 ms means neither ad called the server.
        assertEquals(null, server.take(0));
    }

    /**
     * After both networks fail, the interstitial is expected to start ConnectAdWebViewActivity. A
     * touch and then the close button must report clicked and closed for type 3.
     */
    @Test
    public void interstitialOpensApiAdWhoseClickAndCloseReachListener() throws Exception {
        ConnectAdInterstitial.showAd(activity, true, interstitialListener, units());

        assertEquals(Arrays.asList("failed 1", "failed 2", "done 3"), await(3));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectAdWebViewActivity.class.getName(), intent.getComponent().getClassName());
        // The captured intent starts the activity, so the "interface" extra set by the SDK is what
        // it reads.
        ActivityController<ConnectAdWebViewActivity> controller = Robolectric.buildActivity(ConnectAdWebViewActivity.class, intent).setup();
        FrameLayout layout = (FrameLayout) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) layout.getChildAt(0);
        assertEquals(SHOWN_HTML, shadowOf(webView).getLastLoadData().data);

        // An ACTION_UP touch is what the activity's touch listener reports as a click.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        ((Button) layout.getChildAt(1)).performClick();

        assertEquals(Arrays.asList("clicked 3", "closed 3"), await(2));
        // The close button goes through onBackPressed, which calls finish.
        assertTrue(controller.get().isFinishing());
    }

    /**
     * When Google loads, the events come from its listener as type 1, and nothing falls through to
     * later types.
     */
    @Test
    public void interstitialNetworkThatLoadsReportsItsOwnEvents() throws Exception {
        ConnectAdInterstitial.showAd(activity, true, interstitialListener, new AdUnitList().add(1, "google-unit"));

        // lastListener is the listener the SDK gave to InterstitialAd. Calling it simulates the
        // network.
        InterstitialAd.lastListener.onAdLoaded();
        InterstitialAd.lastListener.onAdOpened();
        InterstitialAd.lastListener.onAdClicked();
        InterstitialAd.lastListener.onAdClosed();

        assertEquals(Arrays.asList("done 1", "clicked 1", "closed 1"), await(3));
        // A further 200 ms with no event shows that no extra done or fallback arrived after the
        // close.
        assertEquals(null, events.poll(200, TimeUnit.MILLISECONDS));
    }

    /**
     * Unlike banners and interstitials, the reward is expected to report no ad right after the
     * networks fail, without trying the API.
     */
    @Test
    public void rewardWithNoNetworkAdIsNotAvailable() throws Exception {
        ConnectAdReward.showAd(activity, rewardListener, units());

        assertEquals(Arrays.asList("failed 1", "failed 2", "no ad"), await(3));
    }

    @Test
    public void rewardedVideoReportsStartRewardAndClose() throws Exception {
        ConnectAdReward.showAd(activity, rewardListener, new AdUnitList().add(1, "google-unit"));

        RewardedVideoAd.lastListener.onRewardedVideoAdLoaded();
        RewardedVideoAd.lastListener.onRewardedVideoStarted();
        // The network's reward of 5 "coins" should reach the listener as the SDK's RewardItem,
        // reported as "completed 1 5 coins".
        RewardedVideoAd.lastListener.onRewarded(new com.google.android.gms.ads.reward.RewardItem() {
            public int getAmount() {
                return 5;
            }

            public String getType() {
                return "coins";
            }
        });
        RewardedVideoAd.lastListener.onRewardedVideoAdClosed();

        assertEquals(Arrays.asList("started 1", "completed 1 5 coins", "closed 1"), await(3));
    }

    /**
     * Each position code maps to gravity and size. An unknown code, such as 7, is expected to
     * throw IllegalArgumentException with a message.
     */
    @Test
    public void layoutParamsFollowPositionCode() {
        FrameLayout.LayoutParams params = ConnectAdHelper.getLayoutParams(ConnectAdHelper.POSITION_TOP_RIGHT, activity);
        assertEquals(Gravity.TOP | Gravity.RIGHT, params.gravity);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, params.width);
        // A top-right banner is expected to have no top margin.
        assertEquals(0, params.topMargin);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ConnectAdHelper.getLayoutParams(ConnectAdHelper.POSITION_BOTTOM, activity).gravity);
        // The AssertionError is thrown only if the call returns, so the catch below accepts only
        // IllegalArgumentException.
        try {
            ConnectAdHelper.getLayoutParams(7, activity);
            throw new AssertionError("position 7 was accepted");
        } catch (IllegalArgumentException expected) {
            assertNotNull(expected.getMessage());
        }
    }
}
