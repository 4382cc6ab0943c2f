/*
 * Wraps one integer tax amount for a line item and converts it to and from JSON under the key
 * "taxAmount"; a missing key reads back as 0.
 */
package com.dravoro.mobilesdk.models.order;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.JSONUtil;

import org.json.JSONObject;

public class LineItemTax extends ModelBase {

    private int taxAmount;

    /**
     * @return the taxAmount
     */
    public int getTaxAmount() {
        return taxAmount;
    }

    /**
     * @param taxAmount to set
     */
    public void setTaxAmount(int taxAmount) {
        this.taxAmount = taxAmount;
    }

    @Override
    public String serialize() {
        return JSONUtil.serialize(this);
    }

    /**
     * Returns null only if building the object throws; the exception is printed, not rethrown.
     */
    public JSONObject serializeToJSONObject() {
        try {
            JSONObject json = new JSONObject();
            json.put("taxAmount", this.taxAmount);
            return json;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void deserialize(JSONObject json) {
        this.setTaxAmount(json.optInt("taxAmount", 0));
    }
}
