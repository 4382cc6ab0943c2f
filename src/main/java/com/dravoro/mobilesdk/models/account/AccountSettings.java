/*
 * Carries account-level points, receipt, discount, tip, exclusion and email settings read from a
 * flat JSON object. deserialize reads every key with org.json opt getters, so missing or
 * unconvertible values fall back to empty strings or zero instead of throwing. serialize hands the
 * whole object to JSONUtil.serialize.
 */
package com.dravoro.mobilesdk.models.account;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.JSONUtil;

import org.json.JSONObject;

public class AccountSettings extends ModelBase {

    private String pointsName;

    /**
     * Policy values are kept as the raw strings from JSON, and nothing here checks them against a
     * set of allowed values.
     */
    private String pointAwardPolicy;

    private int pointsPerVisit;

    /**
     * The receipt, discount, email, address and refund options are plain ints, not booleans.
     * deserialize sets each to 0 when its key is missing or not numeric, and no range check is
     * made.
     */
    private int emailReceipt;

    private int printReceipt;

    private int allowMultipleDiscounts;

    private String pointRoundingPolicy;

    /**
     * Holds whole points only, because deserialize reads it with optInt and a fractional JSON
     * value is truncated.
     */
    private int pointsPerDollar;

    private String tipApplication;

    /**
     * Held as one string exactly as the JSON supplies it; this class neither splits nor parses it
     * into separate entries.
     */
    private String exclusionCategories;

    private String exclusionItems;

    private int autoCheckEmail;

    private int sendClubcardUsageEmail;

    private int sendPrepaidUsageEmail;

    private int sanitizeAddresses;

    private int processRefunds;

    /**
     * This is a long field, but deserialize fills it through optInt, so the parsed value passes
     * through int before widening.
     */
    private long afterSaleSurveyId;

    public String getPointsName() {
        return pointsName;
    }

    public void setPointsName(String pointsName) {
        this.pointsName = pointsName;
    }

    public String getPointAwardPolicy() {
        return pointAwardPolicy;
    }

    public void setPointAwardPolicy(String pointAwardPolicy) {
        this.pointAwardPolicy = pointAwardPolicy;
    }

    public int getPointsPerVisit() {
        return pointsPerVisit;
    }

    public void setPointsPerVisit(int pointsPerVisit) {
        this.pointsPerVisit = pointsPerVisit;
    }

    public int getEmailReceipt() {
        return emailReceipt;
    }

    public void setEmailReceipt(int emailReceipt) {
        this.emailReceipt = emailReceipt;
    }

    public int getPrintReceipt() {
        return printReceipt;
    }

    public void setPrintReceipt(int printReceipt) {
        this.printReceipt = printReceipt;
    }

    public int getAllowMultipleDiscounts() {
        return allowMultipleDiscounts;
    }

    public void setAllowMultipleDiscounts(int allowMultipleDiscounts) {
        this.allowMultipleDiscounts = allowMultipleDiscounts;
    }

    public String getPointRoundingPolicy() {
        return pointRoundingPolicy;
    }

    public void setPointRoundingPolicy(String pointRoundingPolicy) {
        this.pointRoundingPolicy = pointRoundingPolicy;
    }

    public int getPointsPerDollar() {
        return pointsPerDollar;
    }

    public void setPointsPerDollar(int pointsPerDollar) {
        this.pointsPerDollar = pointsPerDollar;
    }

    public String getTipApplication() {
        return tipApplication;
    }

    public void setTipApplication(String tipApplication) {
        this.tipApplication = tipApplication;
    }

    public String getExclusionCategories() {
        return exclusionCategories;
    }

    public void setExclusionCategories(String exclusionCategories) {
        this.exclusionCategories = exclusionCategories;
    }

    public String getExclusionItems() {
        return exclusionItems;
    }

    public void setExclusionItems(String exclusionItems) {
        this.exclusionItems = exclusionItems;
    }

    public int getAutoCheckEmail() {
        return autoCheckEmail;
    }

    public void setAutoCheckEmail(int autoCheckEmail) {
        this.autoCheckEmail = autoCheckEmail;
    }

    public int getSendClubcardUsageEmail() {
        return sendClubcardUsageEmail;
    }

    public void setSendClubcardUsageEmail(int sendClubcardUsageEmail) {
        this.sendClubcardUsageEmail = sendClubcardUsageEmail;
    }

    public int getSendPrepaidUsageEmail() {
        return sendPrepaidUsageEmail;
    }

    public void setSendPrepaidUsageEmail(int sendPrepaidUsageEmail) {
        this.sendPrepaidUsageEmail = sendPrepaidUsageEmail;
    }

    public int getSanitizeAddresses() {
        return sanitizeAddresses;
    }

    public void setSanitizeAddresses(int sanitizeAddresses) {
        this.sanitizeAddresses = sanitizeAddresses;
    }

    public int getProcessRefunds() {
        return processRefunds;
    }

    public void setProcessRefunds(int processRefunds) {
        this.processRefunds = processRefunds;
    }

    public long getAfterSaleSurveyId() {
        return afterSaleSurveyId;
    }

    public void setAfterSaleSurveyId(long afterSaleSurveyId) {
        this.afterSaleSurveyId = afterSaleSurveyId;
    }

    @Override
    public String serialize() {

        return JSONUtil.serialize(this);
    }

    @Override
    public void deserialize(JSONObject json) {

        // Every setter here runs on each call, so a value from an earlier deserialize is
        // overwritten with its default when the key is absent. optString also turns non-string
        // values such as a number into their text form.
        setPointsName(json.optString("pointsName", ""));
        setPointAwardPolicy(json.optString("pointAwardPolicy", ""));
        // optInt coerces numeric strings and decimals: 2.7 and "2.7" both give 2, and anything
        // unconvertible gives 0.
        setPointsPerVisit(json.optInt("pointsPerVisit", 0));
        setEmailReceipt(json.optInt("emailReceipt", 0));
        setPrintReceipt(json.optInt("printReceipt", 0));
        setAllowMultipleDiscounts(json.optInt("allowMultipleDiscounts", 0));
        setPointRoundingPolicy(json.optString("pointRoundingPolicy", ""));
        setPointsPerDollar(json.optInt("pointsPerDollar", 0));
        setPointsPerVisit(json.optInt("pointsPerVisit", 0));
        setTipApplication(json.optString("tipApplication", ""));
        setExclusionCategories(json.optString("exclusionCategories", ""));
        setExclusionItems(json.optString("exclusionItems", ""));
        setAutoCheckEmail(json.optInt("autoCheckEmail", 0));
        setSendClubcardUsageEmail(json.optInt("sendClubcardUsageEmail", 0));
        setSendPrepaidUsageEmail(json.optInt("sendPrepaidUsageEmail", 0));
        setSanitizeAddresses(json.optInt("sanitizeAddresses", 0));
        setProcessRefunds(json.optInt("processRefunds", 0));
        // A missing or non-numeric key leaves the id at 0.
        setAfterSaleSurveyId(json.optInt("afterSaleSurveyId", 0));
    }
}
