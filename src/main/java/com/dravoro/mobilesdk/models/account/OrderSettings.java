/*
 * Holds a store's ordering configuration read from a JSON object. This includes allowed order
 * types, per-type charges, charge names and labels, policy texts, prompt settings, two note-hiding
 * flags, and nested order types and payment tenders. deserialize fills every string field with an
 * empty-string default, appends to the four lists, and builds each OrderType and PaymentTender by
 * calling that child's own deserialize. The boolean helpers compare stored strings with ENABLED,
 * or stored ints with 1. They depend on the fields having been set first, by deserialize or by the
 * setters.
 */
package com.dravoro.mobilesdk.models.account;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.CCUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderSettings extends ModelBase {

    /**
     * The value that the status and prompt strings are compared with; isOnlineOrderingEnabled
     * ignores case, while the three prompt helpers compare exactly.
     */
    public static final String ENABLED = "enabled";
    public static final String DISABLED = "disabled";

    /**
     * Starts as an empty list, so the getter returns an empty list rather than null when the JSON
     * has no such key; deserialize appends to it.
     */
    private List<String> allowedOrderTypes = new ArrayList<>();

    /**
     * Filled from the allowedOrderTypesMap array in the same way as allowedOrderTypes, one plain
     * string per element.
     */
    private List<String> allowedOrderTypesMap = new ArrayList<>();

    /**
     * Read by isOnlineOrderingEnabled, which calls a method on it, so it must be non-null before
     * that helper runs.
     */
    private String onlineOrderingStatus;
    private String categoryImageUrl;
    private String itemImageUrl;
    private String prepareWhenClosed;
    private String takeOutCharge;
    private String dineInCharge;
    private String deliveryCharge;

    private String takeOutChargeName;
    private String dineInChargeName;
    private String deliveryChargeName;
    private String takeOutLabel;
    private String dineInLabel;
    private String deliveryLabel;
    private String termsAndConditions;
    private String privacyPolicy;
    private String refundPolicy;
    private String promptOrderTimeSelection;
    private String promptForTip;
    private String promptOrderTypeSelection;
    private String preSelectTipOption;
    private String defaultOrderType;
    /**
     * Both note flags keep the raw int from JSON; the getters turn only the value 1 into true.
     */
    private int hideOrderNotes;
    private int hideLineItemNotes;

    /**
     * Both child lists start empty, and deserialize adds one deserialized child per JSON element.
     */
    private List<OrderType> orderTypes = new ArrayList<>();
    private List<PaymentTender> paymentTenders = new ArrayList<>();

    /**
     * Returns true only for exactly 1, so 0, 2 or -1 all give false.
     */
    public Boolean getHideLineItemNotes() {
        return this.hideLineItemNotes == 1;
    }

    public void setHideLineItemNotes(int hideLineItemNotes) {
        this.hideLineItemNotes = hideLineItemNotes;
    }

    public Boolean getHideOrderNotes() {
        return this.hideOrderNotes == 1;
    }

    public void setHideOrderNotes(int hideOrderNotes) {
        this.hideOrderNotes = hideOrderNotes;
    }

    public String getDefaultOrderType() {
        return defaultOrderType;
    }

    public void setDefaultOrderType(String defaultOrderType) {
        this.defaultOrderType = defaultOrderType;
    }

    public String getPromptOrderTimeSelection() {
        return promptOrderTimeSelection;
    }

    public void setPromptOrderTimeSelection(String promptOrderTimeSelection) {
        this.promptOrderTimeSelection = promptOrderTimeSelection;
    }

    public String getPromptForTip() {
        return promptForTip;
    }

    public void setPromptForTip(String promptForTip) {
        this.promptForTip = promptForTip;
    }

    public String getPromptOrderTypeSelection() {
        return promptOrderTypeSelection;
    }

    public void setPromptOrderTypeSelection(String promptOrderTypeSelection) {
        this.promptOrderTypeSelection = promptOrderTypeSelection;
    }

    /**
     * Because case is ignored, both "ENABLED" and "Enabled" count as enabled, while the empty
     * string that deserialize uses for a missing key gives false.
     */
    public Boolean isOnlineOrderingEnabled() {
        return this.onlineOrderingStatus.equalsIgnoreCase(ENABLED);
    }

    /**
     * Returns the list object held by this instance, so a caller that adds to it changes these
     * settings as well.
     */
    public List<String> getAllowedOrderTypes() {
        return allowedOrderTypes;
    }

    /**
     * Replaces the list reference; a later deserialize appends to whatever list was passed in
     * here.
     */
    public void setAllowedOrderTypes(List<String> allowedOrderTypes) {
        this.allowedOrderTypes = allowedOrderTypes;
    }

    public List<String> getAllowedOrderTypesMap() {
        return allowedOrderTypesMap;
    }

    public void setAllowedOrderTypesMap(List<String> allowedOrderTypesMap) {
        this.allowedOrderTypesMap = allowedOrderTypesMap;
    }

    public String getOnlineOrderingStatus() {
        return onlineOrderingStatus;
    }

    public void setOnlineOrderingStatus(String onlineOrderingStatus) {
        this.onlineOrderingStatus = onlineOrderingStatus;
    }

    public String getCategoryImageUrl() {
        return categoryImageUrl;
    }

    public void setCategoryImageUrl(String categoryImageUrl) {
        this.categoryImageUrl = categoryImageUrl;
    }

    public String getItemImageUrl() {
        return itemImageUrl;
    }

    public void setItemImageUrl(String itemImageUrl) {
        this.itemImageUrl = itemImageUrl;
    }

    public String getPrepareWhenClosed() {
        return prepareWhenClosed;
    }

    public void setPrepareWhenClosed(String prepareWhenClosed) {
        this.prepareWhenClosed = prepareWhenClosed;
    }

    public String getTakeOutCharge() {
        return takeOutCharge;
    }

    public void setTakeOutCharge(String takeOutCharge) {
        this.takeOutCharge = takeOutCharge;
    }

    public String getDineInCharge() {
        return dineInCharge;
    }

    public void setDineInCharge(String dineInCharge) {
        this.dineInCharge = dineInCharge;
    }

    public String getDeliveryCharge() {
        return deliveryCharge;
    }

    public void setDeliveryCharge(String deliveryCharge) {
        this.deliveryCharge = deliveryCharge;
    }

    public String getTakeOutChargeName() {
        return takeOutChargeName;
    }

    public void setTakeOutChargeName(String takeOutChargeName) {
        this.takeOutChargeName = takeOutChargeName;
    }

    public String getDineInChargeName() {
        return dineInChargeName;
    }

    public void setDineInChargeName(String dineInChargeName) {
        this.dineInChargeName = dineInChargeName;
    }

    public String getDeliveryChargeName() {
        return deliveryChargeName;
    }

    public void setDeliveryChargeName(String deliveryChargeName) {
        this.deliveryChargeName = deliveryChargeName;
    }

    public String getTakeOutLabel() {
        return takeOutLabel;
    }

    public void setTakeOutLabel(String takeOutLabel) {
        this.takeOutLabel = takeOutLabel;
    }

    public String getDineInLabel() {
        return dineInLabel;
    }

    public void setDineInLabel(String dineInLabel) {
        this.dineInLabel = dineInLabel;
    }

    public String getDeliveryLabel() {
        return deliveryLabel;
    }

    public void setDeliveryLabel(String deliveryLabel) {
        this.deliveryLabel = deliveryLabel;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    public void setTermsAndConditions(String termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }

    public String getPrivacyPolicy() {
        return privacyPolicy;
    }

    public void setPrivacyPolicy(String privacyPolicy) {
        this.privacyPolicy = privacyPolicy;
    }

    public String getRefundPolicy() {
        return refundPolicy;
    }

    public void setRefundPolicy(String refundPolicy) {
        this.refundPolicy = refundPolicy;
    }

    public List<OrderType> getOrderTypes() {
        return orderTypes;
    }

    public void setOrderTypes(List<OrderType> orderTypes) {
        this.orderTypes = orderTypes;
    }

    public List<PaymentTender> getPaymentTenders() {
        return paymentTenders;
    }

    public void setPaymentTenders(List<PaymentTender> paymentTenders) {
        this.paymentTenders = paymentTenders;
    }

    public String getPreSelectTipOption() { return preSelectTipOption; }

    public void setPreSelectTipOption(String preSelectTipOption) { this.preSelectTipOption = preSelectTipOption; }

    /**
     * Unlike isOnlineOrderingEnabled, this compares case-sensitively. A promptForTip of "Enabled"
     * gives false here, while the same text in onlineOrderingStatus gives true. promptForTip must
     * be non-null.
     */
    public Boolean canPromptForTip() {
        return this.promptForTip.equals(ENABLED);
    }

    /**
     * Exact, case-sensitive match against ENABLED; promptOrderTimeSelection must be non-null.
     */
    public Boolean isOrderTimeSelectionEnabled() {
        return this.promptOrderTimeSelection.equals(ENABLED);
    }

    /**
     * Exact, case-sensitive match against ENABLED; promptOrderTypeSelection must be non-null.
     */
    public Boolean isOrderTypeSelectionEnabled() {
        return this.promptOrderTypeSelection.equals(ENABLED);
    }

    @Override
    public String serialize() {
        return null;
    }

    @Override
    public void deserialize(JSONObject json) {
        try {
            if (json.has("allowedOrderTypes")) {
                try {
                    // optJSONArray gives null when the value is not an array, so a non-array value
                    // leaves the list as it was instead of throwing.
                    JSONArray jsonArray = json.optJSONArray("allowedOrderTypes");
                    if (jsonArray != null) {

                        for (int i = 0; i < jsonArray.length(); i++) {
                            // An exception on any element ends this loop and is dropped without
                            // logging; strings added before it stay in the list.
                            allowedOrderTypes.add(jsonArray.getString(i));
                        }
                    }
                } catch (Exception jex) {}
            }
            if (json.has("allowedOrderTypesMap")) {
                try {
                    JSONArray jsonArray = json.optJSONArray("allowedOrderTypesMap");
                    if (jsonArray != null) {

                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Same handling as allowedOrderTypes: a failing element stops the loop
                            // silently and keeps the earlier entries.
                            allowedOrderTypesMap.add(jsonArray.getString(i));
                        }
                    }
                } catch (Exception jex) {}
            }


            // Each missing key becomes the empty string. The enabled helpers then see a non-null
            // value and return false, rather than failing on null.
            this.setOnlineOrderingStatus(json.optString("onlineOrderingStatus", ""));
            this.setCategoryImageUrl(json.optString("categoryImageUrl", ""));
            this.setItemImageUrl(json.optString("itemImageUrl", ""));
            this.setPrepareWhenClosed(json.optString("prepareWhenClosed", ""));
            this.setTakeOutCharge(json.optString("takeOutCharge", ""));
            this.setDineInCharge(json.optString("dineInCharge", ""));
            this.setDeliveryCharge(json.optString("deliveryCharge", ""));
            this.setTakeOutChargeName(json.optString("takeOutChargeName", ""));
            this.setDineInChargeName(json.optString("dineInChargeName", ""));
            this.setDeliveryChargeName(json.optString("deliveryChargeName", ""));
            this.setTakeOutLabel(json.optString("takeOutLabel", ""));
            this.setDineInLabel(json.optString("dineInLabel", ""));
            this.setDeliveryLabel(json.optString("deliveryLabel", ""));
            this.setTermsAndConditions(json.optString("termsAndConditions", ""));
            this.setPrivacyPolicy(json.optString("privacyPolicy", ""));
            this.setRefundPolicy(json.optString("refundPolicy", ""));
            // The three prompt settings read here are the strings that canPromptForTip and the two
            // selection helpers compare with ENABLED.
            this.setPromptOrderTimeSelection(json.optString("promptOrderTimeSelection", ""));
            this.setPromptForTip(json.optString("promptForTip", ""));
            this.setPromptOrderTypeSelection(json.optString("promptOrderTypeSelection", ""));
            this.setPreSelectTipOption(json.optString("preSelectTipOption", ""));
            this.setDefaultOrderType(json.optString("defaultOrderType", ""));

            if (json.has("orderTypes")) {
                try {
                    JSONArray jsonArray = json.optJSONArray("orderTypes");
                    if (jsonArray != null) {

                        for (int i = 0; i < jsonArray.length(); i++) {
                            OrderType orderType = new OrderType();
                            // getJSONObject throws when an element is not a JSON object. The catch
                            // below logs it and keeps the order types built before that element.
                            orderType.deserialize(jsonArray.getJSONObject(i));
                            orderTypes.add(orderType);
                        }
                    }
                } catch (Exception jex) {
                    // This section logs its failure, unlike the two string-array sections, and
                    // then lets deserialize go on to paymentTenders.
                    CCUtils.logClientException(null, "Deserialization Error in -> " + this.getClass().getSimpleName(), jex);
                }
            }

            if (json.has("paymentTenders")) {
                try {
                    JSONArray jsonArray = json.optJSONArray("paymentTenders");
                    if (jsonArray != null) {

                        for (int i = 0; i < jsonArray.length(); i++) {
                            PaymentTender paymentTender = new PaymentTender();
                            // Each tender reads its own fields, and absent keys fall back to empty
                            // strings and false.
                            paymentTender.deserialize(jsonArray.getJSONObject(i));
                            paymentTenders.add(paymentTender);
                        }
                    }
                } catch (Exception jex) {
                    CCUtils.logClientException(null, "Deserialization Error in -> " + this.getClass().getSimpleName(), jex);
                }
            }
            // optInt falls back to 0 for a missing key, so both hide getters return false by
            // default.
            this.setHideOrderNotes(json.optInt("hideOrderNotes", 0));
            this.setHideLineItemNotes(json.optInt("hideLineItemNotes", 0));
        } catch (Exception ex) {

            // Catches anything the sections above let escape. For example, a null json fails at
            // the first has call and ends here with no field changed; fields set before a failure
            // keep their new values.
            CCUtils.logClientException(null, "Deserialization Error in -> " + this.getClass().getSimpleName(), ex);
        }
    }
}
