/*
 * Holds the extra terms of an offer and fills them from a JSON object: discount and points
 * settings, gift-card values, and the item, category, channel and day lists. Offer.deserialize
 * builds one from its extras text and calls deserialize on it. The gift-card helpers isFixed,
 * minGiftCardValue, giftCardValue and valueInfo all compare giftCardSaleValueType and
 * giftCardValueType exactly against "open" and "fixed". They therefore need those strings set,
 * which deserialize does, with "" as the default. serialize hands the object to JSONUtil.
 */
package com.dravoro.mobilesdk.models.offers;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.CCUtils;
import com.dravoro.mobilesdk.utilities.JSONUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfferExtras extends ModelBase {
    /**
     * Plain int fields start at 0, and deserialize also uses 0 as the optInt default for the ones
     * it reads.
     */
    private int validUpto, minOrder, usesAllowed, maxLimit, isRenewable, pointsMultiplier, bonusPoints,
            customerPurchasable;
    /**
     * These boxed Longs stay null until deserialize or a setter fills them. After deserialize they
     * are never null, since optLong supplies a default: 1 for pointIncr and 0 for the rest.
     */
    private Long minPoints, maxPoints, pointIncr, discountRateInCents;
    private String promotionType, giftcardType, applyDiscountTo, discountType,
            videoUrl, imageUrl, pointsMultiplierType,
            timeValidFrom, timeValidTo, punchCardType,
            giftCardValueType, giftCardSaleValueType, promotionPointsType;
    private int pointsToRedeem, howManyPurchases, promotionPoints;
    /**
     * Amounts such as discount, moneySpent and the gift-card values are whole numbers read with
     * optLong; the gift-card helpers widen them to double.
     */
    private long discount, moneySpent, issueOffer, renewablePrice,
            giftCardValue, giftCardFixedValue, giftCardFixedSaleValue, rewardGiftcardId;
    private long issueOnItemId;
    /**
     * These lists start empty, not null. deserialize appends to productCategoryIds, productItemIds
     * and offerChannels rather than replacing them, so deserializing twice into one instance
     * repeats their entries. daysOfWeek is replaced as a whole, and clubcards only changes through
     * its setter.
     */
    private List<Long> productCategoryIds = new ArrayList<>();
    private List<Long> productItemIds = new ArrayList<>();
    private List<Long> clubcards = new ArrayList<>();
    private List<String> daysOfWeek = new ArrayList<>();
    private List<String> offerChannels = new ArrayList<>();

    public int getValidUpto() {
        return validUpto;
    }

    public void setValidUpto(int validUpto) {
        this.validUpto = validUpto;
    }

    public String getPromotionType() {
        return promotionType;
    }

    public void setPromotionType(String promotionType) {
        this.promotionType = promotionType;
    }

    public String getGiftcardType() {
        return giftcardType;
    }

    public void setGiftcardType(String giftcardType) {
        this.giftcardType = giftcardType;
    }

    public String getApplyDiscountTo() {
        return applyDiscountTo;
    }

    public void setApplyDiscountTo(String applyDiscountTo) {
        this.applyDiscountTo = applyDiscountTo;
    }

    public List<Long> getProductCategoryIds() {
        return productCategoryIds;
    }

    /**
     * The setters keep the given list itself, so later changes by the caller show through the
     * getter, and deserialize then appends into the caller's list.
     */
    public void setProductCategoryIds(List<Long> productCategoryIds) {
        this.productCategoryIds = productCategoryIds;
    }

    public List<Long> getProductItemIds() {
        return productItemIds;
    }

    public void setProductItemIds(List<Long> productItemIds) {
        this.productItemIds = productItemIds;
    }

    public List<Long> getClubcards() {
        return clubcards;
    }

    public void setClubcards(List<Long> clubcards) {
        this.clubcards = clubcards;
    }

    public long getIssueOnItemId() {
        return issueOnItemId;
    }

    public void setIssueOnItemId(long issueOnItemId) {
        this.issueOnItemId = issueOnItemId;
    }

    public int getPointsToRedeem() {
        return pointsToRedeem;
    }

    public void setPointsToRedeem(int pointsToRedeem) {
        this.pointsToRedeem = pointsToRedeem;
    }

    public int getMinOrder() {
        return minOrder;
    }

    public void setMinOrder(int minOrder) {
        this.minOrder = minOrder;
    }

    public long getDiscount() {
        return discount;
    }

    public void setDiscount(long discount) {
        this.discount = discount;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public int getPointsMultiplier() {
        return pointsMultiplier;
    }

    public void setPointsMultiplier(int pointsMultiplier) {
        this.pointsMultiplier = pointsMultiplier;
    }

    public String getPointsMultiplierType() {
        return pointsMultiplierType;
    }

    public void setPointsMultiplierType(String pointsMultiplierType) {
        this.pointsMultiplierType = pointsMultiplierType;
    }

    public int getUsesAllowed() {
        return usesAllowed;
    }

    public void setUsesAllowed(int usesAllowed) {
        this.usesAllowed = usesAllowed;
    }

    public List<String> getDaysOfWeek() {
        return daysOfWeek;
    }

    public void setDaysOfWeek(List<String> daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }

    public String getTimeValidFrom() {
        return timeValidFrom;
    }

    public void setTimeValidFrom(String timeValidFrom) {
        this.timeValidFrom = timeValidFrom;
    }

    public String getTimeValidTo() {
        return timeValidTo;
    }

    public void setTimeValidTo(String timeValidTo) {
        this.timeValidTo = timeValidTo;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public List<String> getOfferChannels() {
        return offerChannels;
    }

    public void setOfferChannels(List<String> offerChannels) {
        this.offerChannels = offerChannels;
    }

    public int getMaxLimit() {
        return maxLimit;
    }

    public void setMaxLimit(int maxLimit) {
        this.maxLimit = maxLimit;
    }

    public int getIsRenewable() {
        return isRenewable;
    }

    public void setIsRenewable(int isRenewable) {
        this.isRenewable = isRenewable;
    }

    public long getRenewablePrice() {
        return renewablePrice;
    }

    public void setRenewablePrice(long renewablePrice) {
        this.renewablePrice = renewablePrice;
    }

    public String getPunchCardType() {
        return punchCardType;
    }

    public void setPunchCardType(String punchCardType) {
        this.punchCardType = punchCardType;
    }

    public int getHowManyPurchases() {
        return howManyPurchases;
    }

    public void setHowManyPurchases(int howManyPurchases) {
        this.howManyPurchases = howManyPurchases;
    }

    public long getMoneySpent() {
        return moneySpent;
    }

    public void setMoneySpent(long moneySpent) {
        this.moneySpent = moneySpent;
    }

    public long getIssueOffer() {
        return issueOffer;
    }

    public void setIssueOffer(long issueOffer) {
        this.issueOffer = issueOffer;
    }

    public long getGiftCardValue() {
        return giftCardValue;
    }

    public void setGiftCardValue(long giftCardValue) {
        this.giftCardValue = giftCardValue;
    }

    public String getGiftCardValueType() {
        return giftCardValueType;
    }

    public void setGiftCardValueType(String giftCardValueType) {
        this.giftCardValueType = giftCardValueType;
    }

    public long getGiftCardFixedValue() {
        return giftCardFixedValue;
    }

    public void setGiftCardFixedValue(long giftCardFixedValue) {
        this.giftCardFixedValue = giftCardFixedValue;
    }

    public String getGiftCardSaleValueType() {
        return giftCardSaleValueType;
    }

    public void setGiftCardSaleValueType(String giftCardSaleValueType) {
        this.giftCardSaleValueType = giftCardSaleValueType;
    }

    public long getGiftCardFixedSaleValue() {
        return giftCardFixedSaleValue;
    }

    public void setGiftCardFixedSaleValue(long giftCardFixedSaleValue) {
        this.giftCardFixedSaleValue = giftCardFixedSaleValue;
    }

    public long getRewardGiftcardId() {
        return rewardGiftcardId;
    }

    public void setRewardGiftcardId(long rewardGiftcardId) {
        this.rewardGiftcardId = rewardGiftcardId;
    }

    public int getPromotionPoints() {
        return promotionPoints;
    }

    public void setPromotionPoints(int promotionPoints) {
        this.promotionPoints = promotionPoints;
    }

    public String getPromotionPointsType() {
        return promotionPointsType;
    }

    public void setPromotionPointsType(String promotionPointsType) {
        this.promotionPointsType = promotionPointsType;
    }

    public int getBonusPoints() {
        return bonusPoints;
    }

    public void setBonusPoints(int bonusPoints) {
        this.bonusPoints = bonusPoints;
    }

    public int getCustomerPurchasable() {
        return customerPurchasable;
    }

    public void setCustomerPurchasable(int customerPurchasable) {
        this.customerPurchasable = customerPurchasable;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public Long getMinPoints() {
        return minPoints;
    }

    public void setMinPoints(Long minPoints) {
        this.minPoints = minPoints;
    }

    public Long getMaxPoints() {
        return maxPoints;
    }

    public void setMaxPoints(Long maxPoints) {
        this.maxPoints = maxPoints;
    }

    public Long getPointIncr() {
        return pointIncr;
    }

    public void setPointIncr(Long pointIncr) {
        this.pointIncr = pointIncr;
    }

    public Long getDiscountRateInCents() {
        return discountRateInCents;
    }

    public void setDiscountRateInCents(Long discountRateInCents) {
        this.discountRateInCents = discountRateInCents;
    }

    /**
     * True only for the exact lower-case "fixed". Throws NullPointerException if giftCardValueType
     * was never set; after deserialize a missing type reads as "" and gives false.
     */
    public boolean isFixed() {
        return this.giftCardValueType.equals("fixed");
    }

    /**
     * Only the pair sale "fixed" with value "open" yields a minimum; with giftCardFixedSaleValue
     * 2500 it returns 2500.0. open/open, open/fixed, fixed/fixed and any other strings, including
     * "", return 0. saleValueType is dereferenced first, so a null sale type throws
     * NullPointerException.
     */
    public double minGiftCardValue() {
        double minVal = 0;
        String saleValueType = this.giftCardSaleValueType;
        String valueType = this.giftCardValueType;
        if (!(saleValueType.equals("open") && valueType.equals("open"))) {
            if (saleValueType.equals("open") && valueType.equals("fixed"))
                minVal = 0;
            else if (saleValueType.equals("fixed") && valueType.equals("open"))
                minVal = this.giftCardFixedSaleValue;
            else if (saleValueType.equals("fixed") && valueType.equals("fixed"))
                minVal = 0;
        }
        return minVal;
    }

    /**
     * Picks the amount for the type pair: open/fixed and fixed/fixed return giftCardFixedValue,
     * fixed/open returns giftCardFixedSaleValue, and open/open or any other pair returns 0. It
     * never reads the giftCardValue field of the same name. Example: sale "open", value "fixed"
     * and giftCardFixedValue 5000 give 5000.0.
     */
    public double giftCardValue() {

        double value = 0;
        String saleValueType = this.giftCardSaleValueType;
        String valueType = this.giftCardValueType;
        if (!(saleValueType.equals("open") && valueType.equals("open"))) {
            if (saleValueType.equals("open") && valueType.equals("fixed"))
                value = this.giftCardFixedValue;
            else if (saleValueType.equals("fixed") && valueType.equals("open"))
                value = this.giftCardFixedSaleValue;
            else if (saleValueType.equals("fixed") && valueType.equals("fixed"))
                value = this.giftCardFixedValue;

        }
        return value;
    }

    /**
     * Position 0 is the sale value type and position 1 the value type, and valueInfo relies on
     * that order. Arrays.asList gives a fixed-size list, so add and remove throw
     * UnsupportedOperationException.
     */
    public List<Object> valueTypes() {
        return Arrays.asList(this.giftCardSaleValueType, this.giftCardValueType);
    }

    /**
     * Returns three elements by position: Boolean isFixed, Double min and Double max, which
     * callers must cast by index. open/fixed and fixed/fixed give [true, 0.0, giftCardFixedValue].
     * fixed/open gives min and max both equal to giftCardFixedSaleValue, so 2500 gives [false,
     * 2500.0, 2500.0]. open/open or any other strings give [false, 0.0, 0.0].
     */
    public List<Object> valueInfo() {
        List<Object> valueTypes = valueTypes();
        Boolean isFixed = false;
        double minVal = 0, maxVal = 0;
        // This is the same pair test as in minGiftCardValue and giftCardValue, so for every pair
        // its min matches minGiftCardValue and its max matches giftCardValue.
        if (!(valueTypes.get(0).equals("open") && valueTypes.get(1).equals("open"))) {
            if (valueTypes.get(0).equals("open") && valueTypes.get(1).equals("fixed")) {
                maxVal = (new Double(this.giftCardFixedValue));
                isFixed = true;
            } else if (valueTypes.get(0).equals("fixed") && valueTypes.get(1).equals("open"))
                minVal = maxVal = new Double(this.giftCardFixedSaleValue);
            else if (valueTypes.get(0).equals("fixed") && valueTypes.get(1).equals("fixed")) {
                isFixed = true;
                maxVal = (new Double(this.giftCardFixedValue));
            }
        }
        return Arrays.asList(isFixed, minVal, maxVal);
    }

    @Override
    public String serialize() {
        return JSONUtil.serialize(this);
    }

    @Override
    public void deserialize(JSONObject data) {
        // Scalars are read with opt getters and defaults, so a missing key gives 0 or "" instead
        // of an exception. The array loops use getLong and getString, which throw JSONException
        // for an element they cannot convert. bonusPoints, customerPurchasable, punchCardType,
        // promotionPoints, promotionPointsType, rewardGiftcardId, issueOnItemId and clubcards are
        // not read here and keep whatever a setter gave them.
        try {
            setValidUpto(data.optInt("validUpto", 0));
            setPromotionType(data.optString("promotionType", ""));
            setGiftcardType(data.optString("giftcardType", ""));
            setApplyDiscountTo(data.optString("applyDiscountTo", ""));
            setPointsToRedeem(data.optInt("pointsToRedeem", 0));
            setMinOrder(data.optInt("minOrder", 0));
            setUsesAllowed(data.optInt("usesAllowed", 0));
            setImageUrl(data.optString("imageUrl", ""));
            setVideoUrl(data.optString("videoUrl", ""));
            setMaxLimit(data.optInt("maxLimit", 0));
            setIsRenewable(data.optInt("isRenewable", 0));
            setRenewablePrice(data.optLong("renewablePrice", 0));
            setHowManyPurchases(data.optInt("howManyPurchases", 0));
            setMoneySpent(data.optLong("moneySpent", 0));
            setIssueOffer(data.optLong("issueOffer", 0));
            setMinPoints(data.optLong("minPoints", 0));
            setMaxPoints(data.optLong("maxPoints", 0));
            // pointIncr is the only numeric field here whose default is 1 instead of 0.
            setPointIncr(data.optLong("pointIncr", 1));
            // The JSON key is discountRate; its value is stored unchanged in discountRateInCents,
            // with no unit conversion.
            setDiscountRateInCents((data.optLong("discountRate", 0)));
            setGiftCardValue((data.optLong("giftCardValue", 0)));
            setGiftCardValueType(data.optString("giftCardValueType", ""));
            setGiftCardFixedValue((data.optLong("giftCardFixedValue", 0)));
            setGiftCardSaleValueType((data.optString("giftCardSaleValueType", "")));
            setGiftCardFixedSaleValue((data.optLong("giftCardFixedSaleValue", 0)));
            setTimeValidFrom((data.optString("timeValidFrom", "")));
            setTimeValidTo((data.optString("timeValidTo", "")));
            setDiscount(data.optLong("discount", 0));
            setDiscountType(data.optString("discountType", ""));
            setPointsMultiplier(data.optInt("pointsMultiplier", 0));
            setPointsMultiplierType(data.optString("pointsMultiplierType", ""));
            JSONArray categoryIds = data.optJSONArray("productCategoryIds");
            // The null check in the loop condition skips a missing or non-array key. An element
            // getLong cannot convert jumps to the outer catch, leaving the list with the elements
            // before it and skipping every later step.
            for (int i = 0; categoryIds != null && i < categoryIds.length(); i++) productCategoryIds.add(categoryIds.getLong(i));
            JSONArray itemIds = data.optJSONArray("productItemIds");
            for (int i = 0; itemIds != null && i < itemIds.length(); i++) productItemIds.add(itemIds.getLong(i));
            JSONArray channels = data.optJSONArray("offerChannels");
            for (int i = 0; channels != null && i < channels.length(); i++) offerChannels.add(channels.getString(i));
            // Unlike the other lists, daysOfWeek is built in a fresh list and swapped in, and only
            // when the key exists. A missing key keeps the current list, and a non-array value
            // sets an empty one.
            if (data.has("daysOfWeek")) {
                List<String> days = new ArrayList<>();
                try {
                    JSONArray daysArr = data.optJSONArray("daysOfWeek");
                    if (daysArr != null) {
                        for(int  i = 0; i < daysArr.length(); i++) {
                            days.add(daysArr.getString(i));
                        }
                    }
                    setDaysOfWeek(days);
                }
                catch (Exception ex) {
                    // A bad day entry is logged here before setDaysOfWeek runs, so the previous
                    // list stays; as this is the last step, no other field is skipped.
                    CCUtils.logClientException(null, "Deserialization Error in -> " + this.getClass().getSimpleName(), ex);
                }

            }
        }
        catch (Exception ex) {
            // The same logging as in Offer is used and nothing is rethrown, so Offer still
            // attaches this partly filled object.
            CCUtils.logClientException(null, "Deserialization Error in -> " + this.getClass().getSimpleName(), ex);
        }
    }
}
