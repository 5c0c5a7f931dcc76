/*
 * Stand-in for the MoPub SDK (not served by any registry reached here): called members only. It
 * has no ad to serve: a load answers on the main looper with a no-fill failure.
 */
package com.mopub.common;

public class MoPubReward {
    private final String label;
    private final int amount;

    public MoPubReward(String label, int amount) {
        this.label = label;
        this.amount = amount;
    }

    public String getLabel() {
        return label;
    }

    public int getAmount() {
        return amount;
    }
}
