/*
 * Holds an account's ordering setup read from a JSON object: business hours and a closed value for
 * each weekday, preparation and order-timing values, charges, names and labels for take-out,
 * dine-in and delivery, policy texts, and lists of allowed order types, tax rates, order types and
 * payment tenders. Data enters only through deserialize, which reads the keys in a fixed order,
 * stores each through its setter, and builds nested TaxRate, OrderType and PaymentTender objects
 * by calling their own deserialize on each array element. Missing text keys become "" and missing
 * number keys become -1, so callers can tell an absent number apart from 0. The four lists start
 * empty and deserialize appends to them, so a second deserialize on the same instance adds to the
 * entries already there. Failures are logged through CCUtils.logClientException rather than
 * thrown, so a bad payload leaves the object partly filled instead of stopping the caller.
 */
package com.dravoro.mobilesdk.models.account;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.CCUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountSetup extends ModelBase {

    /**
     * Compared case-sensitively by isOnlineOrderingEnabled; a status of "Enabled" or "" counts as
     * not enabled.
     */
    public static final String ENABLED = "enabled";
    public static final String DISABLED = "disabled";

    private String businessHoursStartMonday;
    private String businessHoursEndMonday;
    private String businessHoursStartTuesday;
    private String businessHoursEndTuesday;
    private String businessHoursStartWednesday;
    private String businessHoursEndWednesday;
    private String businessHoursStartThursday;
    private String businessHoursEndThursday;
    private String businessHoursStartFriday;
    private String businessHoursEndFriday;
    private String businessHoursStartSaturday;
    private String businessHoursEndSaturday;
    private String businessHoursStartSunday;
    private String businessHoursEndSunday;

    private String timeToPrepare;
    /**
     * Filled with optInt and a default of -1, so -1 means the key was absent or its value could
     * not be read as a number.
     */
    private int createOrderTime;
    /**
     * Both string lists are created eagerly so deserialize can add to them through the getters
     * without a null check; deserialize never clears them.
     */
    private List<String> allowedOrderTypes = new ArrayList<>();
    private List<String> allowedOrderTypesMap = new ArrayList<>();
    private String onlineOrderingStatus;

    /**
     * Each weekday value is read with optInt and a default of -1, so a payload without the key
     * gives -1, distinct from 0.
     */
    private int mondayClosed;
    private int tuesdayClosed;
    private int wednesdayClosed;
    private int thursdayClosed;
    private int fridayClosed;
    private int saturdayClosed;
    private int sundayClosed;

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
    /**
     * Filled by deserialize with objects built from each element of the matching JSON array, in
     * array order.
     */
    private List<TaxRate> taxRates = new ArrayList<>();
    private List<OrderType> orderTypes = new ArrayList<>();
    private List<PaymentTender> paymentTenders = new ArrayList<>();

    /**
     * Returns false when the status is null, empty or any text other than the ENABLED constant;
     * the result is built from equals, so it is never null.
     */
    public Boolean isOnlineOrderingEnabled() {
        return ENABLED.equals(this.onlineOrderingStatus);
    }

    public String getBusinessHoursStartMonday() {
        return businessHoursStartMonday;
    }

    public void setBusinessHoursStartMonday(String businessHoursStartMonday) {
        this.businessHoursStartMonday = businessHoursStartMonday;
    }

    public String getBusinessHoursEndMonday() {
        return businessHoursEndMonday;
    }

    public void setBusinessHoursEndMonday(String businessHoursEndMonday) {
        this.businessHoursEndMonday = businessHoursEndMonday;
    }

    public String getBusinessHoursStartTuesday() {
        return businessHoursStartTuesday;
    }

    public void setBusinessHoursStartTuesday(String businessHoursStartTuesday) {
        this.businessHoursStartTuesday = businessHoursStartTuesday;
    }

    public String getBusinessHoursEndTuesday() {
        return businessHoursEndTuesday;
    }

    public void setBusinessHoursEndTuesday(String businessHoursEndTuesday) {
        this.businessHoursEndTuesday = businessHoursEndTuesday;
    }

    public String getBusinessHoursStartWednesday() {
        return businessHoursStartWednesday;
    }

    public void setBusinessHoursStartWednesday(String businessHoursStartWednesday) {
        this.businessHoursStartWednesday = businessHoursStartWednesday;
    }

    public String getBusinessHoursEndWednesday() {
        return businessHoursEndWednesday;
    }

    public void setBusinessHoursEndWednesday(String businessHoursEndWednesday) {
        this.businessHoursEndWednesday = businessHoursEndWednesday;
    }

    public String getBusinessHoursStartThursday() {
        return businessHoursStartThursday;
    }

    public void setBusinessHoursStartThursday(String businessHoursStartThursday) {
        this.businessHoursStartThursday = businessHoursStartThursday;
    }

    public String getBusinessHoursEndThursday() {
        return businessHoursEndThursday;
    }

    public void setBusinessHoursEndThursday(String businessHoursEndThursday) {
        this.businessHoursEndThursday = businessHoursEndThursday;
    }

    public String getBusinessHoursStartFriday() {
        return businessHoursStartFriday;
    }

    public void setBusinessHoursStartFriday(String businessHoursStartFriday) {
        this.businessHoursStartFriday = businessHoursStartFriday;
    }

    public String getBusinessHoursEndFriday() {
        return businessHoursEndFriday;
    }

    public void setBusinessHoursEndFriday(String businessHoursEndFriday) {
        this.businessHoursEndFriday = businessHoursEndFriday;
    }

    public String getBusinessHoursStartSaturday() {
        return businessHoursStartSaturday;
    }

    public void setBusinessHoursStartSaturday(String businessHoursStartSaturday) {
        this.businessHoursStartSaturday = businessHoursStartSaturday;
    }

    public String getBusinessHoursEndSaturday() {
        return businessHoursEndSaturday;
    }

    public void setBusinessHoursEndSaturday(String businessHoursEndSaturday) {
        this.businessHoursEndSaturday = businessHoursEndSaturday;
    }

    public String getBusinessHoursStartSunday() {
        return businessHoursStartSunday;
    }

    public void setBusinessHoursStartSunday(String businessHoursStartSunday) {
        this.businessHoursStartSunday = businessHoursStartSunday;
    }

    public String getBusinessHoursEndSunday() {
        return businessHoursEndSunday;
    }

    public void setBusinessHoursEndSunday(String businessHoursEndSunday) {
        this.businessHoursEndSunday = businessHoursEndSunday;
    }

    public String getTimeToPrepare() {
        return timeToPrepare;
    }

    public void setTimeToPrepare(String timeToPrepare) {
        this.timeToPrepare = timeToPrepare;
    }

    public int getCreateOrderTime() {
        return createOrderTime;
    }

    public void setCreateOrderTime(int createOrderTime) {
        this.createOrderTime = createOrderTime;
    }

    /**
     * Returns the stored list itself, so adding to or removing from the result changes this model;
     * deserialize relies on this to fill the list.
     */
    public List<String> getAllowedOrderTypes() {
        return allowedOrderTypes;
    }

    /**
     * Stores the reference given, so later changes the caller makes to that list show up here;
     * passing null would make deserialize's add through the getter throw, which its own catch then
     * logs.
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

    public int getMondayClosed() {
        return mondayClosed;
    }

    public void setMondayClosed(int mondayClosed) {
        this.mondayClosed = mondayClosed;
    }

    public int getTuesdayClosed() {
        return tuesdayClosed;
    }

    public void setTuesdayClosed(int tuesdayClosed) {
        this.tuesdayClosed = tuesdayClosed;
    }

    public int getWednesdayClosed() {
        return wednesdayClosed;
    }

    public void setWednesdayClosed(int wednesdayClosed) {
        this.wednesdayClosed = wednesdayClosed;
    }

    public int getThursdayClosed() {
        return thursdayClosed;
    }

    public void setThursdayClosed(int thursdayClosed) {
        this.thursdayClosed = thursdayClosed;
    }

    public int getFridayClosed() {
        return fridayClosed;
    }

    public void setFridayClosed(int fridayClosed) {
        this.fridayClosed = fridayClosed;
    }

    public int getSaturdayClosed() {
        return saturdayClosed;
    }

    public void setSaturdayClosed(int saturdayClosed) {
        this.saturdayClosed = saturdayClosed;
    }

    public int getSundayClosed() {
        return sundayClosed;
    }

    public void setSundayClosed(int sundayClosed) {
        this.sundayClosed = sundayClosed;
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

    public List<TaxRate> getTaxRates() {
        return taxRates;
    }

    public void setTaxRates(List<TaxRate> taxRates) {
        this.taxRates = taxRates;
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

    /**
     * Gives no serialized form; only the reverse direction, deserialize, is filled in.
     */
    @Override
    public String serialize() {
        return null;
    }

    @Override
    public void deserialize(JSONObject json) {
        try {
            // optString turns a non-string value into text, so a number such as 30 is stored as
            // "30"; an absent key gives "".
            this.setBusinessHoursStartMonday(json.optString("businessHoursStartMonday", ""));
            this.setBusinessHoursEndMonday(json.optString("businessHoursEndMonday", ""));
            this.setBusinessHoursStartTuesday(json.optString("businessHoursStartTuesday", ""));
            this.setBusinessHoursEndTuesday(json.optString("businessHoursEndTuesday", ""));
            this.setBusinessHoursStartWednesday(json.optString("businessHoursStartWednesday", ""));
            this.setBusinessHoursEndWednesday(json.optString("businessHoursEndWednesday", ""));
            this.setBusinessHoursStartThursday(json.optString("businessHoursStartThursday", ""));
            this.setBusinessHoursEndThursday(json.optString("businessHoursEndThursday", ""));
            this.setBusinessHoursStartFriday(json.optString("businessHoursStartFriday", ""));
            this.setBusinessHoursEndFriday(json.optString("businessHoursEndFriday", ""));
            this.setBusinessHoursStartSaturday(json.optString("businessHoursStartSaturday", ""));
            // Sets the same field as the line before with the same key, so the stored value is
            // unchanged by the repeat.
            this.setBusinessHoursStartSaturday(json.optString("businessHoursStartSaturday", ""));
            this.setBusinessHoursEndSaturday(json.optString("businessHoursEndSaturday", ""));
            this.setBusinessHoursStartSunday(json.optString("businessHoursStartSunday", ""));
            this.setBusinessHoursEndSunday(json.optString("businessHoursEndSunday", ""));
            this.setTimeToPrepare(json.optString("timeToPrepare", ""));
            // optInt accepts numbers and numeric strings; for example "15" becomes 15, while
            // "soon" or an absent key gives -1.
            this.setCreateOrderTime(json.optInt("createOrderTime", -1));

            // has checks only that the key exists; if its value is not an array, optJSONArray
            // returns null and the list is left as it was.
            if (json.has("allowedOrderTypes"))
            {
                // Each array has its own try, so a failure here is logged and the later keys, from
                // allowedOrderTypesMap on, are still read.
                try
                {
                    JSONArray array = json.optJSONArray("allowedOrderTypes");
                    if(array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            // Appends in array order after any entries already in the list;
                            // elements added before a failing element stay in place.
                            this.getAllowedOrderTypes().add(array.getString(i));
                        }
                    }
                }
                catch (Exception e)
                {
                    // Logs with the simple class name and the exception; nothing is rethrown, so
                    // the caller cannot tell from the return that this list is incomplete.
                    CCUtils.logClientException(null, "Deserialization Error in -> " + this.getClass().getSimpleName(), e);
                }
            }

            // Read the same way as allowedOrderTypes, into its own list; the two lists are filled
            // independently and nothing here checks that their sizes match.
            if (json.has("allowedOrderTypesMap"))
            {
                try
                {
                    JSONArray array = json.optJSONArray("allowedOrderTypesMap");
                    if(array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            this.getAllowedOrderTypesMap().add(array.getString(i));
                        }
                    }
                }
                catch (Exception e)
                {
                    CCUtils.logClientException(null, "Deserialization Error in -> " + this.getClass().getSimpleName(), e);
                }
            }

            // Read after the two string lists, so a failure in either list block does not stop
            // this status from being set.
            this.setOnlineOrderingStatus(json.optString("onlineOrderingStatus", ""));
            // The seven weekday values are read in order Monday to Sunday, each defaulting to -1
            // on its own, so a payload may leave some days at -1 and set others.
            this.setMondayClosed(json.optInt("mondayClosed", -1));
            this.setTuesdayClosed(json.optInt("tuesdayClosed", -1));
            this.setWednesdayClosed(json.optInt("wednesdayClosed", -1));
            this.setThursdayClosed(json.optInt("thursdayClosed", -1));
            this.setFridayClosed(json.optInt("fridayClosed", -1));
            this.setSaturdayClosed(json.optInt("saturdayClosed", -1));
            this.setSundayClosed(json.optInt("sundayClosed", -1));
            this.setCategoryImageUrl(json.optString("categoryImageUrl", ""));
            this.setItemImageUrl(json.optString("itemImageUrl", ""));
            this.setPrepareWhenClosed(json.optString("prepareWhenClosed", ""));
            // The charges are kept as text, as read, with no parsing to a number here, so a value
            // like 2.50 is held as "2.5" or "2.50" depending on how the JSON wrote it.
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

            // Nested objects follow the same pattern as the string lists, but each element must be
            // a JSON object, since getJSONObject throws for any other kind of element.
            if (json.has("taxRates"))
            {
                try
                {
                    JSONArray array = json.optJSONArray("taxRates");

                    if(array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            // A fresh TaxRate per element, so every entry in the list is a
                            // separate object filled only from its own element.
                            TaxRate taxRate = new TaxRate();
                            // Calls the nested class's own deserialize; any error it catches and
                            // logs internally does not reach this catch, so the entry is still
                            // added.
                            taxRate.deserialize(array.getJSONObject(i));
                            // Added only after its deserialize returns, so an element that makes
                            // getJSONObject throw is never added, and neither are the elements
                            // after it.
                            this.getTaxRates().add(taxRate);
                        }
                    }
                }
                catch (Exception e)
                {
                    // Logs and goes on to orderTypes, so a broken tax rate array does not stop
                    // order types or payment tenders from being read.
                    CCUtils.logClientException(null, "Deserialization Error in -> " + this.getClass().getSimpleName(), e);
                }
            }

            if (json.has("orderTypes"))
            {
                try
                {
                    JSONArray array = json.optJSONArray("orderTypes");

                    if(array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            // Built the same way as tax rates: one new object per array element,
                            // filled by its own deserialize and then appended.
                            OrderType orderType = new OrderType();
                            orderType.deserialize(array.getJSONObject(i));
                            this.getOrderTypes().add(orderType);
                        }
                    }
                }
                catch (Exception e)
                {
                    // Logs and continues with paymentTenders, so the tender list is still read
                    // when the order type array fails.
                    CCUtils.logClientException(null, "Deserialization Error in -> " + this.getClass().getSimpleName(), e);
                }
            }

            if (json.has("paymentTenders"))
            {
                try
                {
                    // If this key holds something other than an array, optJSONArray gives null and
                    // the tender list keeps whatever it held before.
                    JSONArray array = json.optJSONArray("paymentTenders");

                    if(array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            // One new PaymentTender per element; if getJSONObject throws partway
                            // through, the tenders already appended stay in the list.
                            PaymentTender paymentTender = new PaymentTender();
                            paymentTender.deserialize(array.getJSONObject(i));
                            this.getPaymentTenders().add(paymentTender);
                        }
                    }
                }
                catch (Exception e)
                {
                    // Logs the failure of the last array; nothing else is read after this block,
                    // so the method then returns normally.
                    CCUtils.logClientException(null, "Deserialization Error in -> " + this.getClass().getSimpleName(), e);
                }
            }
        }
        catch (Exception e)
        {
            // Reached only by a throw outside the inner blocks, such as json itself being null;
            // the fields read so far keep their values and the rest keep their earlier ones.
            CCUtils.logClientException(null, "Deserialization Error in -> " + this.getClass().getSimpleName(), e);
        }
    }
}
