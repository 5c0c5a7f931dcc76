/*
 * Stand-in for the MoPub SDK (not served by any registry reached here): called members only. It
 * has no ad to serve: a load answers on the main looper with a no-fill failure.
 */
package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;

public class MoPubRewardedVideos {
    /** The one listener of rewarded videos, where a test can play the network's callbacks. */
    public static MoPubRewardedVideoListener listener;

    public static void setRewardedVideoListener(MoPubRewardedVideoListener rewardedVideoListener) {
        listener = rewardedVideoListener;
    }

    public static void loadRewardedVideo(final String adUnitId) {
        // Answered later, so a listener set right after this call hears it.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.NO_FILL);
            }
        });
    }

    /** Only a loaded video is shown, and none loads here. */
    public static void showRewardedVideo(String adUnitId) {
    }
}
