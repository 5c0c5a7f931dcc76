/*
 * Holds one tracking event's fields and converts them into a Bundle of string parameters whose
 * keys start with CI_.
 */
package com.brarinex.connectsdk;

import android.os.Bundle;

/**
 * This object is passed to the ConnectTrackerCallback for
 * more information about the tracking event that you can
 * modify or log.
 */
public class ConnectTrackerEvent {

    private String name;
    private String value;
    private String trackingId;
    private String sdkVersion;
    private String impressionId;
    private String advertisingId;
    private long timestamp;

    public Bundle toParameterBundle() {
        Bundle result = new Bundle();

        // The value is added only when it is non-empty, and it is cut to its first 100 characters.
        // For example, a 150-character value sends characters 0 to 99, while a 40-character value
        // is sent whole.
        if (value != null && value.length() > 0) {
            if (value.length() >= 100) {
                result.putString("CI_VALUE", value.substring(0, 100));
            } else {
                result.putString("CI_VALUE", value);
            }
        }

        result.putString("CI_TRACKING_ID", trackingId);
        result.putString("CI_CONNECTSDK_VERSION", sdkVersion);
        result.putString("CI_IMPRESSION_ID", impressionId);
        // The timestamp is always sent as text; a timestamp that was never set becomes "0".
        result.putString("CI_TIMESTAMP", String.valueOf(timestamp));
        // String.valueOf turns a null advertising id into the text "null", whereas the ids above
        // are stored as null.
        result.putString("CI_ADVERTISING_ID", String.valueOf(advertisingId));

        return result;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getImpressionId() {
        return impressionId;
    }

    public void setImpressionId(String impressionId) {
        this.impressionId = impressionId;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
