package com.brarinex.connectadsdk;

/**
 * Events of the ConnectAd API ad shown in ConnectAdWebViewActivity.
 */
public interface ConnectAdOnWebViewListener {
    void onWebViewListenerClosed();

    void onWebViewListenerClicked();
}
