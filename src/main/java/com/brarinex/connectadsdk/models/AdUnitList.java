package com.brarinex.connectadsdk.models;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The ad units an ad tries: ad type (1 Google, 2 MoPub) to the connected ad unit id, a key of
 * ConnectAd.adUnitsIds.
 */
public class AdUnitList {
    private final Map<Integer, String> adUnits = new LinkedHashMap<>();

    public AdUnitList add(int adType, String connectedAdUnitId) {
        adUnits.put(adType, connectedAdUnitId);
        return this;
    }

    public Map<Integer, String> getAdUnits() {
        return adUnits;
    }
}
