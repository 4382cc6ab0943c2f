/*
 * Records one discount applied to an order: its id, name, quantity and amount, plus the external
 * id, offer type and offer ids that tie it to an offer. serializeToJSONObject writes a string
 * field only when CCUtils.isStringEmpty does not report it empty, but it always writes the numeric
 * fields. deserialize reads every key, with "" or 0 as the default. serialize hands the object to
 * the shared JSONUtil helper instead.
 */
package com.dravoro.mobilesdk.models.order;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.CCUtils;
import com.dravoro.mobilesdk.utilities.JSONUtil;

import org.json.JSONObject;

public class OrderDiscount extends ModelBase {

    private String id;
    private String name;
    private int quantity;
    private long amount;

    private String externalId;
    private String offerType;
    /**
     * The numeric ids are 0 when unset or absent from JSON, and 0 is still serialized.
     */
    private long offerId;
    private long issuedOfferId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getOfferType() {
        return offerType;
    }

    public void setOfferType(String offerType) {
        this.offerType = offerType;
    }

    public long getOfferId() {
        return offerId;
    }

    public void setOfferId(long offerId) {
        this.offerId = offerId;
    }

    public long getIssuedOfferId() {
        return issuedOfferId;
    }

    public void setIssuedOfferId(long issuedOfferId) {
        this.issuedOfferId = issuedOfferId;
    }

    @Override
    public String serialize() {
        return JSONUtil.serialize(this);
    }

    public JSONObject serializeToJSONObject() {
        try {
            JSONObject json = new JSONObject();
            // Because empty strings are left out, a null id or name comes back as "" after a round
            // trip through deserialize.
            if (!CCUtils.isStringEmpty(id)) {
                json.put("id", this.id);
            }
            if (!CCUtils.isStringEmpty(name)) {
                json.put("name", this.name);
            }
            json.put("quantity", this.quantity);
            json.put("amount", this.amount);

            if (!CCUtils.isStringEmpty(externalId)) {
                json.put("externalId", this.externalId);
            }

            if (!CCUtils.isStringEmpty(offerType)) {
                json.put("offerType", this.offerType);
            }

            json.put("offerId", this.offerId);
            json.put("issuedOfferId", this.issuedOfferId);
            return json;
        } catch (Exception e) {
            // On failure the exception goes to CCUtils.logClientException along with the class's
            // simple name, is printed, and null is returned.
            CCUtils.logClientException(null, "Deserialization Error in -> " + this.getClass().getSimpleName(), e);
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void deserialize(JSONObject json) {
        this.setId(json.optString("id", ""));
        this.setName(json.optString("name", ""));
        this.setQuantity(json.optInt("quantity", 0));
        // amount is read as an int and widened to long, while offerId and issuedOfferId are read
        // with optLong.
        this.setAmount(json.optInt("amount", 0));
        this.setExternalId(json.optString("externalId", ""));
        this.setOfferType(json.optString("offerType", ""));
        this.setOfferId(json.optLong("offerId", 0));
        this.setIssuedOfferId(json.optLong("issuedOfferId", 0));
    }
}
