package com.brarinex.connectadsdk;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import java.util.HashMap;
import java.util.Map;

/**
 * The ads SDK's setup, filled by the app before it shows ads. Ad types: 1 Google, 2 MoPub,
 * 3 the ConnectAd API.
 */
public class ConnectAd {
    public static int[] BANNER_ORDER_IDS = {1, 2, 3};
    public static int[] INTERSTITIAL_ORDER_IDS = {1, 2, 3};
    public static int[] REWARDVIDEO_ORDER_IDS = {1, 2, 3};

    /** Connected ad unit id to the network's own ad unit id. */
    public static Map<String, String> adUnitsIds = new HashMap<>();

    /** Index to the ConnectAd API URL of a banner and of an interstitial. */
    public static Map<Integer, String> connectedAPIBanner = new HashMap<>();
    public static Map<Integer, String> connectedAPIIntersistial = new HashMap<>();

    private static boolean initialized;

    /**
     * Starts the ad networks. Until then every ad ends at once with no provider.
     */
    public static void init(Context context) {
        MobileAds.initialize(context);
        initialized = true;
    }

    public static boolean IsShowAd(Object ad) {
        return initialized;
    }

    public static AdRequest getGoogleAdRequest() {
        return new AdRequest.Builder().build();
    }
}
