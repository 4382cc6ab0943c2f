/*
 * Describes a stored way to pay, such as a card, gift card or flexible account, and moves it
 * between Java fields, JSON and a plain map. The "processorData" key carries processor data as a
 * JSON string. deserialize parses that string into a CardInfo, while both serializers send back
 * only the raw string. Two constructors build id-less methods from a GiftCard or a FlexAccount by
 * writing its identifiers into that string.
 */
package com.dravoro.mobilesdk.models.payments;

import com.dravoro.mobilesdk.models.FlexAccount;
import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.models.giftcards.GiftCard;
import com.dravoro.mobilesdk.utilities.CCUtils;
import com.dravoro.mobilesdk.utilities.JSONUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PaymentMethod extends ModelBase {
    private String id;
    private String holderType;
    private String tenderType;
    private String tenderName;
    private String processor;
    /**
     * Derived from processingData during deserialize and never written by the serializers.
     */
    private CardInfo cardInfo;
    private boolean isDefault;
    private String updatedAt;
    private String endingIn;
    /**
     * Boxed, so it can be null on new objects; after deserialize it is 0 when the key is missing.
     */
    private Long integrationId;
    /**
     * JSON text sent and received under the key "processorData", not "processingData".
     */
    private String processingData;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHolderType() {
        return holderType;
    }

    public void setHolderType(String holderType) {
        this.holderType = holderType;
    }

    public String getTenderType() {
        return tenderType;
    }

    public void setTenderType(String tenderType) {
        this.tenderType = tenderType;
    }

    public String getTenderName() {
        return tenderName;
    }

    public void setTenderName(String tenderName) {
        this.tenderName = tenderName;
    }

    public String getProcessor() {
        return processor;
    }

    public void setProcessor(String processor) {
        this.processor = processor;
    }

    public CardInfo getCardInfo() {
        return cardInfo;
    }

    public void setCardInfo(CardInfo cardInfo) {
        this.cardInfo = cardInfo;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getEndingIn() {
        return endingIn;
    }

    public void setEndingIn(String endingIn) {
        this.endingIn = endingIn;
    }

    public String getProcessingData() {
        return processingData;
    }

    public void setProcessingData(String processingData) {
        this.processingData = processingData;
    }

    public Long getIntegrationId() {
        return integrationId;
    }

    public void setIntegrationId(Long integrationId) {
        this.integrationId = integrationId;
    }

    /**
     * Returns the last four characters, so "123456789" gives "6789". Returns "XXXX" when
     * CCUtils.isStringEmpty reports endingIn empty.
     */
    public String displayLastDigits(){
        if(CCUtils.isStringEmpty(this.endingIn)){
            return "XXXX";
        }else{
            return this.endingIn.substring(this.endingIn.length() - 4);
        }
    }

    @Override
    public String serialize(){
        return JSONUtil.serialize(this);
    }

    public JSONObject serializeToJSONObject() {
        try {
            JSONObject json = new JSONObject();
            // With org.json, putting a null value removes the key, so null fields, such as id on a
            // gift card method, are left out of the JSON.
            json.put("id", this.id);

            json.put("holderType", this.holderType);

            json.put("tenderType", this.tenderType);

            json.put("tenderName", this.tenderName);

            json.put("processor", this.processor);

            json.put("processorData", this.processingData);

            json.put("isDefault", this.isDefault);
            json.put("updatedAt", this.updatedAt);

            json.put("endingIn", this.endingIn);

            json.put("integrationId", this.integrationId);


            return json;
        } catch (Exception exception) {
            CCUtils.logClientException(null, "Deserialization Error in -> " + this.getClass().getSimpleName(), exception);
            return null;
        }
    }

    @Override
    public void deserialize(JSONObject json) {
        try {
            this.setId(json.optString("id", ""));
            this.setHolderType(json.optString("holderType", ""));
            this.setTenderType(json.optString("tenderType", ""));
            this.setTenderName(json.optString("tenderName", ""));
            this.setProcessor(json.optString("processor", ""));
            // A missing key becomes "", which skips the CardInfo step. A non-empty value must be
            // valid JSON text, or the JSONObject constructor throws.
            this.setProcessingData(json.optString("processorData",""));
            if(!this.getProcessingData().isEmpty()){
                CardInfo cardInfo = new CardInfo();
                // If parsing fails, the catch below ends deserialize and leaves isDefault,
                // updatedAt, endingIn and integrationId as they were before the call.
                JSONObject info = new JSONObject(this.getProcessingData());
                cardInfo.deserialize(info);
                this.setCardInfo(cardInfo);
            }
            this.setDefault(json.optBoolean("isDefault", false));
            this.setUpdatedAt(json.optString("updatedAt", ""));
            this.setEndingIn(json.optString("endingIn", ""));
            this.setIntegrationId(json.optLong("integrationId", 0L));
        } catch (Exception exception) {
            CCUtils.logClientException(null, "Deserialization Error in -> " + this.getClass().getSimpleName(), exception);
            exception.printStackTrace();
        }
    }

    /**
     * Uses the same keys as serializeToJSONObject, but HashMap keeps null values, so every key is
     * present even when its field is null.
     */
    public Map<String, Object> serializeIntoMap() {
        Map<String, Object> mappedParameters = new HashMap<>();

        mappedParameters.put("id", this.id);

        mappedParameters.put("holderType", this.holderType);

        mappedParameters.put("tenderType", this.tenderType);

        mappedParameters.put("tenderName", this.tenderName);

        mappedParameters.put("processor", this.processor);

        mappedParameters.put("processorData", this.processingData);

        mappedParameters.put("isDefault", this.isDefault);

        mappedParameters.put("updatedAt", this.updatedAt);

        mappedParameters.put("endingIn", this.endingIn);

        mappedParameters.put("integrationId", this.integrationId);

        return mappedParameters;
    }

    /**
     * Leaves every field null or false until deserialize or the setters fill them.
     */
    public PaymentMethod() {
    }

    /**
     * Builds an id-less gift card tender: id and processor are null, holder type is "Customer",
     * and the card number is wrapped in a small JSON string under "giftcardNumber".
     */
    public PaymentMethod(GiftCard giftCard) {
        this.id =null;
        this.holderType = "Customer";
        this.tenderType = PaymentMethod.TenderType.GIFT_CARD;
        this.tenderName = giftCard.getOfferName();
        this.processor = null;
        // With no card number, processingData stays null, so the JSON form has no processorData
        // key and cardInfo is not built.
        if(giftCard.getCardNumber() != null && !giftCard.getCardNumber().isEmpty()){
            this.processingData = "{\"giftcardNumber\": \"" + giftCard.getCardNumber() + "\" }";
        }
        this.isDefault = false;
    }

    /**
     * Builds an id-less flexible account tender. Its tender type "FLEXIBLE_ACCOUNT" is written
     * directly and is not one of the TenderType constants.
     */
    public PaymentMethod(FlexAccount flexAccount) {
        this.id =null;
        this.holderType = "Customer";
        this.tenderType = "FLEXIBLE_ACCOUNT";
        this.tenderName = flexAccount.getOfferName();
        this.processor = null;
        // Only the account number is checked, yet both the account id and the number are written
        // into processingData.
        if(flexAccount.getAccountNumber() != null && !flexAccount.getAccountNumber().isEmpty()){
            this.processingData = "{\"flexAccountId\": \"" + flexAccount.getId() + "\"," +
                    "\"flexAccountNumber\": \"" + flexAccount.getAccountNumber() + "\" }";
        }
        this.isDefault = false;
    }

    /**
     * String values for tenderType. deserialize stores any string sent, and the constructors may
     * set values outside this list.
     */
    public abstract class TenderType {
        public static final String CREDIT_CARD = "CREDIT";
        public static final String DEBIT_CARD = "DEBIT";
        public static final String GIFT_CARD = "GIFTCARD";
        public static final String CASH = "CASH";
        public static final String CHECK = "CHECK";
    }
}
