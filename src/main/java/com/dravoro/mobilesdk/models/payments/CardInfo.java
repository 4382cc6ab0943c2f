package com.dravoro.mobilesdk.models.payments;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.CCUtils;

import org.json.JSONObject;

/**
 * Card details from a payment method's processorData, e.g.
 * {"holderName","brand","last4","expMonth","expYear","token"}. Gift card and flex account
 * payment methods carry other keys, so every key is optional.
 */
public class CardInfo extends ModelBase {

    private String holderName;
    private String type;
    private String last4;
    private int expMonth;
    private int expYear;

    public CardInfo() {
    }

    public String getHolderName() {
        return holderName;
    }

    /**
     * @return the card brand, e.g. "visa"
     */
    public String getType() {
        return type;
    }

    /**
     * @return the expiry as MM/YY, or "" when the card has none
     */
    public String displayExpiry() {
        // Zero is what a missing key leaves behind, since optInt defaults to 0. A card without an
        // expiry therefore shows nothing rather than "00/00".
        if (expMonth <= 0 || expYear <= 0) {
            return "";
        }
        // Only the last two digits of the year are kept: month 3 and year 2031 give "03/31".
        return String.format("%02d/%02d", expMonth, expYear % 100);
    }

    public String displayLastDigits() {
        if (CCUtils.isStringEmpty(this.last4)) {
            // Shown when last4 is empty or the key was missing.
            return "XXXX";
        } else {
            // Keeps at most the last four characters. "1234567" shows "4567", and a shorter value
            // is shown whole.
            return this.last4.substring(Math.max(0, this.last4.length() - 4));
        }
    }

    @Override
    public String serialize() {
        return null;
    }

    @Override
    public void deserialize(JSONObject json) {
        try {
            this.holderName = json.optString("holderName", "");
            this.type = json.optString("brand", "");
            this.last4 = json.optString("last4", "");
            this.expMonth = json.optInt("expMonth", 0);
            this.expYear = json.optInt("expYear", 0);
        } catch (Exception ex) {
            CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), ex);
        }
    }
}
