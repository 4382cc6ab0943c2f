/*
 * Models one past sale as flat fields read from or written to JSON, with its receipt details kept
 * as a JSON string in extras. The constructor and deserialize both mark unknown numeric fields
 * with -1, and deserialize stores missing strings as empty. getExtra parses extras on demand into
 * a SalesReceiptData, and getDisplayDate turns saleDate into a display string. Both read the
 * current field values on each call, so they reflect any setter used before them.
 */
package com.dravoro.mobilesdk.models.history;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.CCUtils;
import com.dravoro.mobilesdk.utilities.DateTimeUtil;
import com.dravoro.mobilesdk.utilities.JSONUtil;

import org.json.JSONObject;

public class SaleHistory extends ModelBase {
    private long id;
    private String externalId;
    private long accountId;
    private long customerId;
    private String orderNumber;
    private String orderType;
    private long isFavorite;
    private String saleDate;
    private long saleAmount;
    private long tipAmount;
    private long taxAmount;
    private long totalAmount;
    private String channel;
    private String source;
    private String extras;

    /**
     * Sets every long field to -1 so an object built by hand matches one deserialized from JSON
     * that lacks those keys; String fields stay null here, whereas deserialize sets them to empty.
     */
    public SaleHistory(){
        id = -1;
        accountId = -1;
        customerId = -1;
        isFavorite = -1;
        saleAmount = -1;
        tipAmount = -1;
        taxAmount = -1;
        totalAmount = -1;
    }
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public long getIsFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(long isFavorite) {
        this.isFavorite = isFavorite;
    }

    public String getSaleDate() {
        return saleDate;
    }

    public void setSaleDate(String saleDate) {
        this.saleDate = saleDate;
    }

    public long getSaleAmount() {
        return saleAmount;
    }

    public void setSaleAmount(long saleAmount) {
        this.saleAmount = saleAmount;
    }

    public long getTipAmount() {
        return tipAmount;
    }

    public void setTipAmount(long tipAmount) {
        this.tipAmount = tipAmount;
    }

    public long getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(long taxAmount) {
        this.taxAmount = taxAmount;
    }

    public long getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(long totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    /**
     * Reads saleDate with the pattern "yyyy-MM-dd HH:mm:ss" through
     * DateTimeUtil.getLocalDateFromUTC and formats the result as "MMM dd, yyyy", so saleDate must
     * follow that pattern; how a bad or empty value is handled rests with DateTimeUtil.
     */
    public String getDisplayDate(){
       return DateTimeUtil.dateToString(DateTimeUtil.getLocalDateFromUTC(this.saleDate, "yyyy-MM-dd HH:mm:ss"), "MMM dd, yyyy");
    }

    /**
     * Parses extras afresh on each call and returns a new SalesReceiptData, or null if parsing
     * fails; an empty extras, which deserialize stores when the key is missing, is not valid JSON,
     * so it too gives null and a logged error.
     */
    public SalesReceiptData getExtra() {
        SalesReceiptData data = null;
        try {
            JSONObject jsonObject = new JSONObject(this.extras);
            data = new SalesReceiptData();
            data.deserialize(jsonObject);
        } catch (Exception ex) {
            CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), ex);
            ex.printStackTrace();
            data = null;
        }
        return data;
    }

    @Override
    public String serialize() {
        // Delegates to JSONUtil, unlike serializeToJSONObject, which lists each key by hand.
        return JSONUtil.serialize(this);
    }

    /**
     * Long fields are always written, -1 included, while null strings are dropped by org.json;
     * extras goes out as a string, not a nested object. On any exception the error is logged and
     * null is returned.
     */
    public JSONObject serializeToJSONObject() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", id);
            jsonObject.put("externalId", externalId);
            jsonObject.put("accountId", accountId);
            jsonObject.put("customerId", customerId);
            jsonObject.put("orderNumber", orderNumber);
            jsonObject.put("orderType", orderType);
            jsonObject.put("isFavorite", isFavorite);
            jsonObject.put("saleDate", saleDate);
            jsonObject.put("saleAmount", saleAmount);
            jsonObject.put("tipAmount", tipAmount);
            jsonObject.put("taxAmount", taxAmount);
            jsonObject.put("totalAmount", totalAmount);
            jsonObject.put("channel", channel);
            jsonObject.put("source", source);
            jsonObject.put("extras", extras);
            return jsonObject;
        } catch (Exception e) {
            CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), e);
        }
        return null;
    }

    @Override
    public void deserialize(JSONObject jsonObject) {
        try {
            // Every key is optional: missing longs fall back to -1 and missing strings to empty,
            // so after a completed call no String field is null; a null jsonObject is logged and
            // leaves the fields unchanged.
            setId(jsonObject.optLong("id", -1));
            setExternalId(jsonObject.optString("externalId", ""));
            setAccountId(jsonObject.optLong("accountId", -1));
            setCustomerId(jsonObject.optLong("customerId", -1));
            setOrderNumber(jsonObject.optString("orderNumber", ""));
            setOrderType(jsonObject.optString("orderType", ""));
            setIsFavorite(jsonObject.optLong("isFavorite", -1));
            setSaleDate(jsonObject.optString("saleDate", ""));
            setSaleAmount(jsonObject.optLong("saleAmount", -1));
            setTipAmount(jsonObject.optLong("tipAmount", -1));
            setTaxAmount(jsonObject.optLong("taxAmount", -1));
            setTotalAmount(jsonObject.optLong("totalAmount", -1));
            setChannel(jsonObject.optString("channel", ""));
            setSource(jsonObject.optString("source", ""));
            setExtras(jsonObject.optString("extras", ""));
        } catch (Exception ex) {
            CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), ex);
            ex.printStackTrace();
        }
    }
}
