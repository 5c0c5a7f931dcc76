package com.brarinex.connectadsdk;

import java.io.Serializable;

/**
 * The HTML of a ConnectAd API ad, handed to ConnectAdWebViewActivity as the extra "interface".
 */
public class ConnectAdInterfaceWrapper implements Serializable {
    private final String html;

    public ConnectAdInterfaceWrapper(String html) {
        this.html = html;
    }

    public String getHtml() {
        return html;
    }
}
