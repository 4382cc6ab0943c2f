/*
 * Named tax rate read from JSON, with the rate stored as a double percentage; serialize always
 * returns null.
 */
package com.dravoro.mobilesdk.models.account;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.CCUtils;

import org.json.JSONObject;

public class TaxRate extends ModelBase {

    private long id;
    private String name;
    private double rate;

    public TaxRate() {
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the rate in percent, e.g. 8.875
     */
    public double getRate() {
        return rate;
    }

    @Override
    public String serialize() {
        return null;
    }

    @Override
    public void deserialize(JSONObject json) {
        try {
            this.id = json.optLong("id", 0);
            this.name = json.optString("name", "");
            // The value is stored as read, so "rate": 8.875 stays 8.875 and an absent key gives
            // 0.0. No conversion to a fraction happens here.
            this.rate = json.optDouble("rate", 0);
        } catch (Exception ex) {
            CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), ex);
        }
    }
}
