/*
 * Holds a customer's points balance read from JSON; serialize always returns null.
 */
package com.dravoro.mobilesdk.models.customer;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.CCUtils;

import org.json.JSONObject;

public class CustomerSummary extends ModelBase {

    private long points;

    public CustomerSummary() {
    }

    /**
     * @return the customer's loyalty points balance at the account
     */
    public long getPoints() {
        return points;
    }

    @Override
    public String serialize() {
        return null;
    }

    @Override
    public void deserialize(JSONObject json) {
        try {
            // A missing "points" key reads as 0, so a zero balance and absent data look the same.
            // An exception is logged rather than thrown.
            this.points = json.optLong("points", 0);
        } catch (Exception ex) {
            CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), ex);
        }
    }
}
