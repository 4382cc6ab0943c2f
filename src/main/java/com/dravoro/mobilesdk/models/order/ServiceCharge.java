/*
 * Holds a named service charge in cents that is read from and written to JSON. deserialize sets
 * amount only when the key is present, so a missing amount stays null. serializeToJSONObject then
 * leaves out that null amount and an empty name.
 */
package com.dravoro.mobilesdk.models.order;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.CCUtils;
import com.dravoro.mobilesdk.utilities.CurrencyUtils;
import com.dravoro.mobilesdk.utilities.JSONUtil;

import org.json.JSONObject;

public class ServiceCharge extends ModelBase {

    private String name;
    private Long amount;

    public String getName() {
        return name;
    }

    /**
     * @return the charge in cents
     */
    public Long getAmount() {
        return amount;
    }

    /**
     * @return the charge formatted in dollars
     */
    public String displayAmount() {
        return CurrencyUtils.convertCentsToDollar(String.valueOf(amount));
    }

    @Override
    public String serialize() {
        return JSONUtil.serialize(this);
    }

    public JSONObject serializeToJSONObject() {
        try {
            JSONObject json = new JSONObject();
            if (!CCUtils.isStringEmpty(name))
                json.put("name", name);
            if (amount != null)
                json.put("amount", amount);
            return json;
        } catch (Exception e) {
            CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), e);
            // Callers get null instead of a partly filled object when a put throws.
            return null;
        }
    }

    @Override
    public void deserialize(JSONObject json) {
        try {
            this.name = json.optString("name", "");
            // has is checked first because optLong would turn a missing key into 0, hiding the
            // difference between no charge and a zero charge.
            if (json.has("amount"))
                this.amount = json.optLong("amount", 0);
        } catch (Exception ex) {
            CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), ex);
        }
    }
}
