/*
 * Holds one offer record from the server and rebuilds it from a JSON object. deserialize reads
 * each key with a default and picks between two key names for name and for renewable. It parses
 * the three dates through DateTimeUtil, then, as its last step, builds a nested OfferExtras from
 * the extras value. The display helpers read the filled fields: displayAvailableTill formats
 * availableTill, and displayUsageInfo builds text from offerType and remainingUses. serialize
 * hands the whole object to JSONUtil.
 */
package com.dravoro.mobilesdk.models.offers;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.CCUtils;
import com.dravoro.mobilesdk.utilities.DateTimeUtil;
import com.dravoro.mobilesdk.utilities.JSONUtil;

import java.util.Date;

import org.json.JSONObject;

public class Offer extends ModelBase {
    /**
     * The ids start at -1, but deserialize writes 0 for any missing id key, so -1 only survives on
     * an instance that was never deserialized or given an id through a setter.
     */
    private long id = -1, accountId = -1, customerId = -1, offerId = -1;
    private String name, description, offerType, externalId, imageUrl, offerCode, status;
    private Date startDate, endDate, availableTill;
    /**
     * These int fields are read with optInt in deserialize and become 0 when their key is absent.
     */
    private int isSurprise, isCustomerPurchasable, isRenewable, savings,
            subscriptionCancelled, remainingUses;
    private int archived, canUse;
    private OfferExtras extras;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOfferType() {
        return offerType;
    }

    public void setOfferType(String offerType) {
        this.offerType = offerType;
    }

    public int getIsSurprise() {
        return isSurprise;
    }

    public void setIsSurprise(int isSurprise) {
        this.isSurprise = isSurprise;
    }

    public int getIsCustomerPurchasable() {
        return isCustomerPurchasable;
    }

    public void setIsCustomerPurchasable(int isCustomerPurchasable) {
        this.isCustomerPurchasable = isCustomerPurchasable;
    }

    /**
     * Backed by the isRenewable field; deserialize fills it from either the renewable or the
     * isRenewable key.
     */
    public int getRenewable() {
        return isRenewable;
    }

    public void setRenewable(int renewable) {
        isRenewable = renewable;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getAvailableTill() {
        return availableTill;
    }

    public void setAvailableTill(Date availableTill) {
        this.availableTill = availableTill;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getArchived() {
        return archived;
    }

    public void setArchived(int archived) {
        this.archived = archived;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public int getCanUse() {
        return canUse;
    }

    public void setCanUse(int canUse) {
        this.canUse = canUse;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getOfferCode() {
        return offerCode;
    }

    public void setOfferCode(String offerCode) {
        this.offerCode = offerCode;
    }

    public int getRemainingUses() {
        return remainingUses;
    }

    public void setRemainingUses(int remainingUses) {
        this.remainingUses = remainingUses;
    }

    public int getSavings() {
        return savings;
    }

    public void setSavings(int savings) {
        this.savings = savings;
    }

    public int getSubscriptionCancelled() {
        return subscriptionCancelled;
    }

    public void setSubscriptionCancelled(int subscriptionCancelled) {
        this.subscriptionCancelled = subscriptionCancelled;
    }

    public long getOfferId() {
        return offerId;
    }

    public void setOfferId(long offerId) {
        this.offerId = offerId;
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public OfferExtras getExtras() {
        return extras;
    }

    public void setExtras(OfferExtras extras) {
        this.extras = extras;
    }

    /**
     * Formats through DateTimeUtil with the pattern MMM dd, yyyy, and returns null when no
     * availableTill date is held, so callers must handle null.
     */
    public String displayAvailableTill() {
        if(this.availableTill != null)
            return DateTimeUtil.dateToString(availableTill, "MMM dd, yyyy");
        return null;
    }

    /**
     * Only the prepaid type gives text: remainingUses 3 yields "3 Use Left". Every other type,
     * including "", yields the empty string. A switch on a String throws NullPointerException when
     * offerType is null, which is its state before deserialize or setOfferType runs.
     */
    public String displayUsageInfo() {
        String val = "";
        switch (this.offerType) {
            case IssuedOfferTypes.prepaid:
                val = this.remainingUses + " Use Left";
                break;
        }
        return val;
    }

    @Override
    public String serialize() {
        // The output is whatever JSONUtil.serialize produces for this object.
        return JSONUtil.serialize(this);
    }

    @Override
    public void deserialize(JSONObject data) {
        // One catch covers the whole body, so an exception stops the remaining assignments while
        // fields already set keep their new values.
        try {

            setId(data.optLong("id", 0));
            setAccountId(data.optLong("accountId", 0));
            // This key is read in lower case, customerid, unlike the camel-case keys around it.
            setCustomerId(data.optLong("customerid", 0));
            // has() checks presence only, so a name key wins whenever it is sent, even if
            // offerName is sent too.
            if(data.has("name"))
                setName(data.optString("name", ""));
            else
                setName(data.optString("offerName", ""));

            setImageUrl(data.optString("imageUrl", ""));
            setDescription(data.optString("description", ""));
            setOfferType(data.optString("offerType", ""));
            setIsSurprise(data.optInt("isSurprise", 0));
            setIsCustomerPurchasable(data.optInt("isCustomerPurchasable", 0));
            // Same presence check: renewable wins over isRenewable when both are sent, and 0 is
            // used when neither is.
            if(data.has("renewable"))
                setRenewable(data.optInt("renewable", 0));
            else
                setRenewable(data.optInt("isRenewable", 0));

            // A missing date reaches DateTimeUtil.formatServerDateTime as an empty string, and its
            // result for that input is what gets stored.
            setStartDate(DateTimeUtil.formatServerDateTime(data.optString("startDate", "")));
            setEndDate(DateTimeUtil.formatServerDateTime(data.optString("endDate", "")));
            setAvailableTill(DateTimeUtil.formatServerDateTime(data.optString("availableTill", "")));
            setStatus(data.optString("status", ""));
            setArchived(data.optInt("archived", 0));
            setExternalId(data.optString("externalId", ""));
            setCanUse(data.optInt("canUse", 0));
            setSubscriptionCancelled(data.optInt("subscriptionCancelled", 0));
            setSavings(data.optInt("savings", 0));
            setRemainingUses(data.optInt("remainingUses", 0));
            setOfferCode(data.optString("offerCode", ""));


            setOfferId(data.optLong("offerId", 0));
            // Extras are handled last, so a malformed extras value only leaves extras unset after
            // every other field is filled. The value is fetched with getString and parsed again
            // with new JSONObject, so it has to be JSON text holding an object.
            if(data.has("extras")) {
                OfferExtras extras = new OfferExtras();
                String extrasStr = data.getString("extras");
                JSONObject extrasData = new JSONObject(extrasStr);
                // OfferExtras.deserialize catches its own exceptions, so a bad field inside extras
                // is logged there and the partly filled extras is still attached here.
                extras.deserialize(extrasData);
                setExtras(extras);
            }
        }
        catch (Exception ex) {
            // The exception is logged with a null first argument and the class name, and is not
            // rethrown, so the caller returns normally with a partly filled object.
            CCUtils.logClientException(null, "Deserialization Error in -> " + this.getClass().getSimpleName(), ex);
        }
    }
}
