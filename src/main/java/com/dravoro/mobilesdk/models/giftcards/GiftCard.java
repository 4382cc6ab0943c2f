/*
 * Gift card model read from JSON: the scalar fields first, then the expiration date through
 * DateTimeUtil, then an optional extras object holding media links. serialize always returns null.
 */
package com.dravoro.mobilesdk.models.giftcards;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.CCUtils;
import com.dravoro.mobilesdk.utilities.DateTimeUtil;

import java.util.Date;

import org.json.JSONObject;

public class GiftCard extends ModelBase {

    private long id;
    private String offerName;
    private String cardNumber;
    private String cardType;
    /**
     * Whole cents as a long; 0 when absent.
     */
    private long balance;
    private Date expirationDate;
    private GiftCardExtras extras;

    public GiftCard() {
    }

    public long getId() {
        return id;
    }

    public String getOfferName() {
        return offerName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    /**
     * @return "digital" or "physical"
     */
    public String getCardType() {
        return cardType;
    }

    /**
     * @return the balance in cents
     */
    public long getBalance() {
        return balance;
    }

    /**
     * @return the expiration date, or null when the card does not expire
     */
    public Date getExpirationDate() {
        return expirationDate;
    }

    public GiftCardExtras getExtras() {
        return extras;
    }

    @Override
    public String serialize() {
        return null;
    }

    @Override
    public void deserialize(JSONObject json) {
        try {
            this.id = json.optLong("id", 0);
            this.offerName = json.optString("offerName", "");
            this.cardNumber = json.optString("cardNumber", "");
            this.cardType = json.optString("cardType", "");
            this.balance = json.optLong("balance", 0);
            // An absent key hands DateTimeUtil an empty string, and whatever it returns for that
            // is stored as is.
            this.expirationDate = DateTimeUtil.formatServerDateTime(json.optString("expirationDate", ""));

            // Extras are read last. A failure in any earlier step skips them and leaves extras
            // null, and a failure here keeps the fields already set.
            if (json.has("extras")) {
                GiftCardExtras giftCardExtras = new GiftCardExtras();
                // The value is read as a string and parsed into a new JSONObject before
                // GiftCardExtras reads the image and video URLs from it.
                giftCardExtras.deserialize(new JSONObject(json.getString("extras")));
                this.extras = giftCardExtras;
            }
        } catch (Exception ex) {
            CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), ex);
        }
    }
}
