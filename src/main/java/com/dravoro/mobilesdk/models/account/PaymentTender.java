/*
 * Holds one payment tender read from JSON: an external id, a name and two boolean flags.
 * OrderSettings creates one per element of its paymentTenders array, and serialize hands the whole
 * object to JSONUtil.
 */
package com.dravoro.mobilesdk.models.account;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.JSONUtil;

import org.json.JSONObject;

public class PaymentTender extends ModelBase {

    private String externalId;
    private String name;
    private boolean openCashDrawer;
    private boolean supportsTipping;

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isOpenCashDrawer() {
        return openCashDrawer;
    }

    public void setOpenCashDrawer(boolean openCashDrawer) {
        this.openCashDrawer = openCashDrawer;
    }

    public boolean isSupportsTipping() {
        return supportsTipping;
    }

    public void setSupportsTipping(boolean supportsTipping) {
        this.supportsTipping = supportsTipping;
    }

    @Override
    public String serialize() {
        return JSONUtil.serialize(this);
    }

    @Override
    public void deserialize(JSONObject json) {
        // Each missing key resets its field, to the empty string for text and false for the flags.
        // Every call therefore overwrites all four fields rather than keeping earlier values.
        this.setExternalId(json.optString("externalId", ""));
        this.setName(json.optString("name", ""));
        this.setOpenCashDrawer(json.optBoolean("openCashDrawer", false));
        this.setSupportsTipping(json.optBoolean("supportsTipping", false));
    }
}
