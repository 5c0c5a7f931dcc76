/*
 * Stand-in for the Google Mobile Ads SDK (not served by any registry reached here): called members
 * only. It has no ad to serve: a load answers on the main looper with a no-fill failure.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    /** The listener of the latest interstitial, where a test can play the network's callbacks. */
    public static AdListener lastListener;

    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
        if (adListener != null) {
            lastListener = adListener;
        }
    }

    public void loadAd(AdRequest adRequest) {
        AdRequest.failToLoad(adListener, () -> adListener);
    }

    /** No ad is ever loaded here. */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
