/*
 * Holds one recommended catalog item read from JSON: deserialize fills the sku and a percent
 * discount, and serialize hands the whole object to JSONUtil. Missing keys give an empty sku and a
 * zero discount, not null.
 */
package com.dravoro.mobilesdk.models.order;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.CCUtils;
import com.dravoro.mobilesdk.utilities.JSONUtil;

import org.json.JSONObject;

public class Recommendation extends ModelBase {

    private String recommendedSku;
    private int suggestedDiscount;

    /**
     * @return the sku of the recommended catalog item
     */
    public String getRecommendedSku() {
        return recommendedSku;
    }

    /**
     * @return the suggested discount in percent
     */
    public int getSuggestedDiscount() {
        return suggestedDiscount;
    }

    @Override
    public String serialize() {
        return JSONUtil.serialize(this);
    }

    @Override
    public void deserialize(JSONObject json) {
        try {
            // The opt getters do not throw on a missing or mistyped key, so the catch only logs a
            // failure such as a null json instead of rethrowing it.
            this.recommendedSku = json.optString("recommendedSku", "");
            this.suggestedDiscount = json.optInt("suggestedDiscount", 0);
        } catch (Exception ex) {
            CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), ex);
        }
    }
}
