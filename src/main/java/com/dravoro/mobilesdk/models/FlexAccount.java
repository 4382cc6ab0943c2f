/*
 * Holds a flexible account's id, number, offer name and optional balance, filled from JSON by
 * deserialize. The balance is boxed so that a missing value can be told apart from zero:
 * CCOrderManager caps a flex-account payment at the balance only when it is not null.
 */
package com.dravoro.mobilesdk.models;

import com.dravoro.mobilesdk.utilities.CCUtils;

import org.json.JSONObject;

public class FlexAccount extends ModelBase {

    private long id;
    private String accountNumber;
    private String offerName;
    private Long balance;

    public FlexAccount() {
    }

    public long getId() {
        return id;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getOfferName() {
        return offerName;
    }

    /**
     * @return the balance in cents, or null when the server sent none
     */
    public Long getBalance() {
        return balance;
    }

    @Override
    public String serialize() {
        return null;
    }

    @Override
    public void deserialize(JSONObject json) {
        try {
            this.id = json.optLong("id", 0);
            this.accountNumber = json.optString("accountNumber", "");
            this.offerName = json.optString("offerName", "");
            // A key that is present but holds JSON null or non-numeric text still sets the
            // balance, to 0, and that then caps a payment at zero.
            if (json.has("balance"))
                this.balance = json.optLong("balance", 0);
        } catch (Exception ex) {
            CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), ex);
        }
    }
}
