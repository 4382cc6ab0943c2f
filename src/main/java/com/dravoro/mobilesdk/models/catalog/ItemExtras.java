/*
 * Carries optional preparation and stock details for an item, read from a JSON object where every
 * absent key defaults to false, 0 or an empty string. Item consults only isOutOfStock and
 * isStockDependent, through wrappers that return false when no extras exist. Serialization is left
 * to JSONUtil.
 */
package com.dravoro.mobilesdk.models.catalog;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.JSONUtil;

import org.json.JSONObject;

public class ItemExtras extends ModelBase {
    /**
     * Fields are package-private, so other classes in this package can read them directly as well
     * as through the accessors.
     */
    String quantityLabel;
    boolean outOfStock;
    String outOfStockLabel;
    String quantitySuggestion;
    int timeToPrepare;
    boolean prepareWhenClosed;
    boolean isStockDependent;

    public boolean isOutOfStock() {
        return outOfStock;
    }

    public void setOutOfStock(boolean outOfStock) {
        this.outOfStock = outOfStock;
    }

    public String getOutOfStockLabel() {
        return outOfStockLabel;
    }

    public void setOutOfStockLabel(String outOfStockLabel) {
        this.outOfStockLabel = outOfStockLabel;
    }

    public String getQuantitySuggestion() {
        return quantitySuggestion;
    }

    public void setQuantitySuggestion(String quantitySuggestion) {
        this.quantitySuggestion = quantitySuggestion;
    }

    public int getTimeToPrepare() {
        return timeToPrepare;
    }

    public void setTimeToPrepare(int timeToPrepare) {
        this.timeToPrepare = timeToPrepare;
    }

    public boolean isPrepareWhenClosed() {
        return prepareWhenClosed;
    }

    public void setPrepareWhenClosed(boolean prepareWhenClosed) {
        this.prepareWhenClosed = prepareWhenClosed;
    }

    public String getQuantityLabel() {
        return quantityLabel;
    }

    public void setQuantityLabel(String quantityLabel) {
        this.quantityLabel = quantityLabel;
    }

    public boolean isStockDependent() {
        return isStockDependent;
    }

    public void setStockDependent(boolean stockDependent) {
        isStockDependent = stockDependent;
    }

    @Override
    public void deserialize(JSONObject jsonObject) {
        // optInt without a default yields 0 for an absent or non-numeric value.
        setTimeToPrepare(jsonObject.optInt("timeToPrepare"));
        setPrepareWhenClosed(jsonObject.optBoolean("prepareWhenClosed", false));
        setQuantityLabel(jsonObject.optString("quantityLabel", ""));
        setQuantitySuggestion(jsonObject.optString("quantitySuggestion", ""));
        setOutOfStockLabel(jsonObject.optString("outOfStockLabel", ""));
        // The JSON key keeps the is prefix that the setter name drops.
        setStockDependent(jsonObject.optBoolean("isStockDependent", false));
        setOutOfStock(jsonObject.optBoolean("outOfStock", false));
    }

    @Override
    public String serialize() {
        return JSONUtil.serialize(this);
    }
}
