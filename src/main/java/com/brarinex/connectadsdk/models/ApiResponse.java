/*
 * Gson model of the API answer. The ad's HTML is read through getComponents().getHtml().
 */
package com.brarinex.connectadsdk.models;

/**
 * The ConnectAd API's answer: {"components": {"html": "..."}}.
 */
public class ApiResponse {
    /**
     * This is null when the JSON has no "components" key.
     */
    private Components components;

    public Components getComponents() {
        return components;
    }

    public static class Components {
        private String html;

        public String getHtml() {
            return html;
        }
    }
}
