/*
 * Stand-in for the Google Mobile Ads SDK (not served by any registry reached here): called members
 * only. It has no ad to serve: a load answers on the main looper with a no-fill failure.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClicked() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
