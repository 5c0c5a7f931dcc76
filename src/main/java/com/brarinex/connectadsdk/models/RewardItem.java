/*
 * Holds the reward a watched video earned: how many units of which currency.
 */
package com.brarinex.connectadsdk.models;

/**
 * The reward a network gives for a watched video.
 */
public class RewardItem {
    /**
     * Starts at 0 until setAmount runs, and currencyType starts as null.
     */
    private int amount;
    private String currencyType;

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
    }
}
