/*
 * Holds one customer's record within an account and converts it to and from JSON. serialize builds
 * a flat JSONObject that leaves out unset values, and deserialize fills the fields back from such
 * an object, mostly through the public setters. Ids and the three opt-in flags start at -1, so a
 * fresh instance serializes to an empty object. After deserialize, missing ids become 0, which
 * serialize still omits, while missing flags become 0, which serialize writes.
 */
package com.dravoro.mobilesdk.models.customer;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.CCUtils;
import com.dravoro.mobilesdk.utilities.DateTimeUtil;

import java.util.Date;

import org.json.JSONObject;

public class AccountCustomer extends ModelBase {
    /**
     * Ids use -1 as unset. serialize only writes an id above zero, so both -1 and the 0 that
     * deserialize gives a missing key are left out.
     */
    private long id = -1;
    private long accountId = -1;
    private long customerId = -1;

    private String externalId;
    private String loyaltyId;
    private String notes;
    private Date firstVisitDate;
    private Date lastVisitDate;
    private Date lastActivityDate;
    /**
     * Opt-in flags use -1 as unset. serialize writes any value of zero or more, so 0 and 1 both go
     * out and only a negative value is dropped.
     */
    private int emailOptedin = -1;
    private int smsOptedin = -1;
    private int notificationOptedin = -1;
    /**
     * rank has no setter and is assigned only in deserialize; serialize does not write it.
     */
    private int rank;
    private String channel;
    private String source;
    private long referredBy;
    private String referralSource;
    /**
     * points and extras are not among the keys serialize writes.
     */
    private long points;
    private String extras;

    public long getId() {
        return id;
    }

    public long getAccountId() {
        return accountId;
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getLoyaltyId() {
        return loyaltyId;
    }

    public void setLoyaltyId(String loyaltyId) {
        this.loyaltyId = loyaltyId;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Date getFirstVisitDate() {
        return firstVisitDate;
    }

    public Date getLastVisitDate() {
        return lastVisitDate;
    }

    public Date getLastActivityDate() {
        return lastActivityDate;
    }

    public int getEmailOptedin() {
        return emailOptedin;
    }

    public void setEmailOptedin(int emailOptedin) {
        this.emailOptedin = emailOptedin;
    }

    public int getSmsOptedin() {
        return smsOptedin;
    }

    public void setSmsOptedin(int smsOptedin) {
        this.smsOptedin = smsOptedin;
    }

    public int getNotificationOptedin() {
        return notificationOptedin;
    }

    public void setNotificationOptedin(int notificationOptedin) {
        this.notificationOptedin = notificationOptedin;
    }

    public int getRank() {
        return rank;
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

    public long getReferredBy() {
        return referredBy;
    }

    public void setReferredBy(long referredBy) {
        this.referredBy = referredBy;
    }

    public String getReferralSource() {
        return referralSource;
    }

    public void setReferralSource(String referralSource) {
        this.referralSource = referralSource;
    }

    public long getPoints() {
        return points;
    }

    public void setPoints(long points) {
        this.points = points;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    /**
     * Every key is optional and is put only when its value is set: ids above zero, strings that
     * CCUtils.isStringEmpty does not report empty, non-null dates, and flags of zero or more. For
     * example, an instance with only customerId 42 and smsOptedin 1 yields an object holding just
     * those two keys.
     */
    @Override
    public String serialize(){
        JSONObject jsonObject = new JSONObject();
        try {
            if(id > 0) jsonObject.put("id", id);
            if(accountId > 0) jsonObject.put("accountId", accountId);
            if(customerId > 0) jsonObject.put("customerId", customerId);
            if(!CCUtils.isStringEmpty(externalId)) jsonObject.put("externalId", externalId);
            if(!CCUtils.isStringEmpty(loyaltyId)) jsonObject.put("loyaltyId", loyaltyId);
            if(!CCUtils.isStringEmpty(notes)) jsonObject.put("notes", notes);
            // Dates go out as UTC text in DateTimeUtil.UTC_DATE_TIME_FORMAT, the counterpart of
            // the getLocalDateFromUTC calls in deserialize.
            if(firstVisitDate != null) jsonObject.put("firstVisitDate", DateTimeUtil.convertDateToUTC(firstVisitDate, DateTimeUtil.UTC_DATE_TIME_FORMAT));
            if(lastVisitDate != null) jsonObject.put("lastVisitDate", DateTimeUtil.convertDateToUTC(lastVisitDate, DateTimeUtil.UTC_DATE_TIME_FORMAT));
            if(lastActivityDate != null) jsonObject.put("lastActivityDate", DateTimeUtil.convertDateToUTC(lastActivityDate, DateTimeUtil.UTC_DATE_TIME_FORMAT));
            if(emailOptedin >=  0) jsonObject.put("emailOptedin", emailOptedin);
            if(smsOptedin >=  0) jsonObject.put("smsOptedin", smsOptedin);
            if(notificationOptedin >=  0) jsonObject.put("notificationOptedin", notificationOptedin);
            if(!CCUtils.isStringEmpty(channel)) jsonObject.put("channel", channel);
            if(!CCUtils.isStringEmpty(source)) jsonObject.put("source", source);
            if(referredBy > 0) jsonObject.put("referredBy", referredBy);
            if(!CCUtils.isStringEmpty(referralSource)) jsonObject.put("referralSource", referralSource);
        } catch (Exception e) {
            // A failure during the puts is logged and not rethrown, so the caller still gets the
            // JSON built up to that point.
            CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), e);
        }
        return jsonObject.toString();
    }

    /**
     * Overwrites every non-date field, with defaults for missing keys: 0 for numbers and the empty
     * string for text. id and accountId have no setters and are assigned directly.
     */
    @Override
    public void deserialize(JSONObject jsonObject){
        this.id = jsonObject.optLong("id", 0);
        this.accountId = jsonObject.optLong("accountId", 0);

        setCustomerId(jsonObject.optLong("customerId",0));
        setExternalId(jsonObject.optString("externalId", ""));
        setLoyaltyId(jsonObject.optString("loyaltyId", ""));
        setNotes(jsonObject.optString("notes", ""));

        // Each date changes only when its key is present, so an absent key keeps whatever date the
        // instance already held.
        if(jsonObject.has("firstVisitDate")) {
            firstVisitDate = DateTimeUtil.getLocalDateFromUTC(jsonObject.optString("firstVisitDate", ""));
        }
        if(jsonObject.has("lastVisitDate")) {
            lastVisitDate = DateTimeUtil.getLocalDateFromUTC(jsonObject.optString("lastVisitDate", ""));
        }
        if(jsonObject.has("lastActivityDate")) {
            lastActivityDate = DateTimeUtil.getLocalDateFromUTC(jsonObject.optString("lastActivityDate", ""));
        }

        // A missing flag becomes 0, not -1. For example, input without smsOptedin followed by
        // serialize emits smsOptedin 0 where the input had none.
        setEmailOptedin(jsonObject.optInt("emailOptedin", 0));
        setSmsOptedin(jsonObject.optInt("smsOptedin",0));
        setNotificationOptedin(jsonObject.optInt("notificationOptedin", 0));
        this.rank = jsonObject.optInt("rank",0);
        setChannel(jsonObject.optString("channel", ""));
        setSource(jsonObject.optString("source", ""));
        setReferredBy(jsonObject.optLong("referredBy",0));
        setReferralSource(jsonObject.optString("referralSource", ""));
        setExtras(jsonObject.optString("extras", ""));
    }

}
