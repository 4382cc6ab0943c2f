/*
 * Holds one tip option with a percentage, an amount in cents and an enabled flag. It is filled by
 * deserialize or built from a whole percentage, and setAmountFromPercentage derives the amount
 * from an order total.
 */
package com.dravoro.mobilesdk.models.account;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.JSONUtil;

import org.json.JSONObject;

public class TipSuggestion extends ModelBase {

    private String externalId;
    private String name;
    private double percentage;
    private long amount;
    private boolean enabled;

    public TipSuggestion() {
    }

    public TipSuggestion(int percentage) {
        this.percentage = percentage;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAmountFromPercentage(long totalAmountInCents) {
        // Example: 2599 cents at 15 percent is 38985 / 100 = 389.85, which Math.round makes 390.
        // The value passes through an int before being stored as a long.
        this.amount = (int)(double)Math.round(((totalAmountInCents * percentage)/100));
    }

    @Override
    public String serialize() {
        return JSONUtil.serialize(this);
    }

    @Override
    public void deserialize(JSONObject json) {
        this.setExternalId(json.optString("externalId", ""));
        // Missing amount and percentage keys become 0, and a missing enabled key becomes false.
        this.setAmount(json.optInt("amount", 0));
        this.setEnabled(json.optBoolean("enabled", false));
        this.setPercentage(json.optDouble("percentage", 0));
    }
}
