/*
 * Holds a sale's payment text, a customer-attached flag and an optional OnlineOrder, filled from
 * JSON by deserialize; serialize returns null. Parse errors are caught and logged, never thrown,
 * so a partly filled object can result.
 */
package com.dravoro.mobilesdk.models;

import com.dravoro.mobilesdk.models.order.OnlineOrder;
import com.dravoro.mobilesdk.utilities.CCUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class SaleStatus extends ModelBase implements Serializable {
    private String paymentMade;
    private Boolean customerAttached;
    private OnlineOrder order;

    public String getPaymentMade() {
        return paymentMade;
    }

    public void setPaymentMade(String paymentMade) {
        this.paymentMade = paymentMade;
    }

    public Boolean getCustomerAttached() {
        return customerAttached;
    }

    public void setCustomerAttached(Boolean customerAttached) {
        this.customerAttached = customerAttached;
    }

    public OnlineOrder getOrder() {
        return order;
    }

    public void setOrder(OnlineOrder order) {
        this.order = order;
    }

    @Override
    public String serialize() {
        return null;
    }

    /**
     * The two plain fields are set before the order is parsed, so they keep their values if
     * parsing the order fails.
     */
    @Override
    public void deserialize(JSONObject json) {
        try {
            this.setPaymentMade(json.optString("paymentMade", ""));
            this.setCustomerAttached(json.optBoolean("customerAttached", false));

            // getString turns a nested object into its JSON text, so order is accepted both as an
            // embedded object and as a JSON-encoded string and is reparsed either way. A JSON null
            // becomes the text null, which fails to parse and lands in the catch below.
            if (json.has("order")) {
                OnlineOrder order = new OnlineOrder();
                String onlineOrderJson = json.getString("order");
                JSONObject orderJsonObject = new JSONObject(onlineOrderJson);
                order.deserialize(orderJsonObject);
                this.setOrder(order);
            }

        } catch (Exception ex) {
            CCUtils.logClientException(null, "Deserialization Error in -> " + this.getClass().getSimpleName(), ex);
        }
    }
}
