/*
 * Stand-in for the Google Mobile Ads SDK (not served by any registry reached here): called members
 * only. It has no ad to serve: a load answers on the main looper with a no-fill failure.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    /** The stand-in has nothing to start: it serves no ads. */
    public static void initialize(Context context) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
