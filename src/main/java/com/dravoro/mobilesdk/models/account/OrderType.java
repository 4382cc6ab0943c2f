/*
 * One order type option read from JSON: its type key, label, charge text, charge name and enabled
 * flag. serialize always returns null.
 */
package com.dravoro.mobilesdk.models.account;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.CCUtils;

import org.json.JSONObject;

public class OrderType extends ModelBase {

    private String type;
    private String label;
    /**
     * Kept as the raw string from JSON; nothing here parses it as a number.
     */
    private String charge;
    private String chargeName;
    private boolean enabled;

    public OrderType() {
    }

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getCharge() {
        return charge;
    }

    public String getChargeName() {
        return chargeName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String serialize() {
        return null;
    }

    @Override
    public void deserialize(JSONObject json) {
        try {
            // Missing strings become empty and a missing "enabled" reads as false, so an option
            // with no flag in the data is treated as disabled.
            this.type = json.optString("type", "");
            this.label = json.optString("label", "");
            this.charge = json.optString("charge", "");
            this.chargeName = json.optString("chargeName", "");
            this.enabled = json.optBoolean("enabled", false);
        } catch (Exception ex) {
            CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), ex);
        }
    }
}
