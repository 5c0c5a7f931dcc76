package com.brarinex.connectadsdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.brarinex.connectadsdk.ConnectAdInterfaceWrapper;
import com.brarinex.connectadsdk.ConnectAdInterstitial;

/**
 * Shows the HTML of a ConnectAd API interstitial full screen. A touch is reported as a click;
 * back or the close button reports the close and finishes.
 */
public class ConnectAdWebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectAdInterfaceWrapper wrapper = (ConnectAdInterfaceWrapper) getIntent().getSerializableExtra("interface");

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadData(wrapper.getHtml(), "text/html", "UTF-8");
        webView.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                ConnectAdInterstitial.connectAdOnWebViewListener.onWebViewListenerClicked();
            }
            // The WebView still handles the touch, so links open.
            return false;
        });

        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(view -> onBackPressed());

        FrameLayout layout = new FrameLayout(this);
        layout.addView(webView);
        layout.addView(close, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        ConnectAdInterstitial.connectAdOnWebViewListener.onWebViewListenerClosed();
        finish();
    }
}
