/*
 * Stand-in for the Google Mobile Ads SDK (not served by any registry reached here): called members
 * only. It has no ad to serve: a load answers on the main looper with a no-fill failure.
 */
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    /** The listener of the latest rewarded video, where a test can play the network's callbacks. */
    public static RewardedVideoAdListener lastListener;

    private RewardedVideoAdListener listener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
        lastListener = listener;
    }

    public void loadAd(String adUnitId, AdRequest adRequest) {
        final RewardedVideoAdListener current = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (current != null) {
                current.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    /** No video is ever loaded here, so there is nothing to show. */
    public void show() {
    }
}
