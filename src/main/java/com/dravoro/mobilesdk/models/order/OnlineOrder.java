/*
 * Online order model used in both directions: deserialize reads the order and its extras from
 * server JSON, and serializeToJSONObject builds the request body, nesting OrderExtras through its
 * own serializeToJSONObject. The second constructor starts a reorder from a SaleHistory.
 * discountsNames and discountsPrices turn the discounts in the extras into two parallel
 * line-by-line strings for display.
 */
package com.dravoro.mobilesdk.models.order;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.models.history.SaleHistory;
import com.dravoro.mobilesdk.utilities.CCUtils;
import com.dravoro.mobilesdk.utilities.CurrencyUtils;
import com.dravoro.mobilesdk.utilities.JSONUtil;

import org.json.JSONObject;

public class OnlineOrder extends ModelBase {

    private long id;
    private long accountId;
    private long customerId;
    private String externalId;
    private String orderNumber;
    /**
     * The codes are listed at getStatus. Written to JSON every time, so a new order goes out with
     * 0.
     */
    private int status;
    private String orderType;
    private String orderTime;
    private String startedAt;
    private String notes;
    private String source;
    private String channel;
    /**
     * 0 means unset and is left out of the serialized JSON.
     */
    private int orderMgmtMode;
    private OrderExtras extras;

    public OnlineOrder() {
    }

    /**
     * An order for a past sale (reorder); the caller sets the extras.
     */
    public OnlineOrder(SaleHistory saleHistory) {
        // Only these two values are copied; id, customer and status stay at their defaults, so the
        // serialized order carries no id.
        this.externalId = saleHistory.getExternalId();
        this.accountId = saleHistory.getAccountId();
    }

    public long getId() {
        return id;
    }

    public long getAccountId() {
        return accountId;
    }

    public String getExternalId() {
        return externalId;
    }

    /**
     * @return 0 open, 1 placed (not fully paid), 2 payment pending/declined, 3 paid, 4 closed, 5 cancelled
     */
    public int getStatus() {
        return status;
    }

    public OrderExtras getExtras() {
        return extras;
    }

    public void setExtras(OrderExtras extras) {
        this.extras = extras;
    }

    /**
     * @return the names of the order discounts, one per line ("" when there are none)
     */
    public String discountsNames() {
        StringBuilder names = new StringBuilder();
        // No extras or no discount list gives an empty string rather than null.
        if (extras != null && extras.getDiscounts() != null) {
            for (OrderDiscount discount : extras.getDiscounts()) {
                // A newline goes before every name except the first, so the lines match those of
                // discountsPrices one for one.
                if (names.length() > 0)
                    names.append("\n");
                names.append(discount.getName());
            }
        }
        return names.toString();
    }

    /**
     * @return the amounts of the order discounts in dollars, one per line ("" when there are none)
     */
    public String discountsPrices() {
        StringBuilder prices = new StringBuilder();
        if (extras != null && extras.getDiscounts() != null) {
            for (OrderDiscount discount : extras.getDiscounts()) {
                if (prices.length() > 0)
                    prices.append("\n");
                // Each amount is treated as cents and prefixed with "$". For example, an amount of
                // 250 is passed as "250" to CurrencyUtils.convertCentsToDollar.
                prices.append("$").append(CurrencyUtils.convertCentsToDollar(String.valueOf(discount.getAmount())));
            }
        }
        return prices.toString();
    }

    @Override
    public String serialize() {
        return JSONUtil.serialize(this);
    }

    /**
     * Unlike serialize, this builds the body field by field and returns null when putting a value
     * fails, so callers must check for null before nesting the result.
     */
    public JSONObject serializeToJSONObject() {
        try {
            JSONObject jsonObject = new JSONObject();
            // Zero ids and empty strings are left out, while accountId and status are always
            // written, even when 0.
            if (id > 0)
                jsonObject.put("id", id);
            jsonObject.put("accountId", accountId);
            if (customerId > 0)
                jsonObject.put("customerId", customerId);
            if (!CCUtils.isStringEmpty(externalId))
                jsonObject.put("externalId", externalId);
            if (!CCUtils.isStringEmpty(orderNumber))
                jsonObject.put("orderNumber", orderNumber);
            jsonObject.put("status", status);
            if (!CCUtils.isStringEmpty(orderType))
                jsonObject.put("orderType", orderType);
            if (!CCUtils.isStringEmpty(orderTime))
                jsonObject.put("orderTime", orderTime);
            if (!CCUtils.isStringEmpty(startedAt))
                jsonObject.put("startedAt", startedAt);
            if (!CCUtils.isStringEmpty(notes))
                jsonObject.put("notes", notes);
            if (!CCUtils.isStringEmpty(source))
                jsonObject.put("source", source);
            if (!CCUtils.isStringEmpty(channel))
                jsonObject.put("channel", channel);
            if (orderMgmtMode != 0)
                jsonObject.put("orderMgmtMode", orderMgmtMode);
            // Extras go in as a nested object, not as text.
            if (extras != null)
                jsonObject.put("extras", extras.serializeToJSONObject());
            return jsonObject;
        } catch (Exception e) {
            CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), e);
        }
        return null;
    }

    @Override
    public void deserialize(JSONObject jsonObject) {
        try {
            // Missing keys give 0 or an empty string, so after a read the string fields are never
            // null, and serializeToJSONObject drops the empty ones again.
            this.id = jsonObject.optLong("id", 0);
            this.accountId = jsonObject.optLong("accountId", 0);
            this.customerId = jsonObject.optLong("customerId", 0);
            this.externalId = jsonObject.optString("externalId", "");
            this.orderNumber = jsonObject.optString("orderNumber", "");
            this.status = jsonObject.optInt("status", 0);
            this.orderType = jsonObject.optString("orderType", "");
            this.orderTime = jsonObject.optString("orderTime", "");
            this.startedAt = jsonObject.optString("startedAt", "");
            this.notes = jsonObject.optString("notes", "");
            this.source = jsonObject.optString("source", "");
            this.channel = jsonObject.optString("channel", "");
            this.orderMgmtMode = jsonObject.optInt("orderMgmtMode", 0);

            if (jsonObject.has("extras")) {
                // extras may come as an object or as JSON text
                OrderExtras orderExtras = new OrderExtras();
                // Reading the value as a string and parsing it again handles both shapes. A
                // failure here is logged, leaving extras unset and keeping the scalar fields
                // already read.
                orderExtras.deserialize(new JSONObject(jsonObject.getString("extras")));
                this.extras = orderExtras;
            }
        } catch (Exception e) {
            CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), e);
        }
    }
}
