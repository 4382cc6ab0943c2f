/*
 * Holds the account logo read from JSON by deserialize; serialize always returns null.
 */
package com.dravoro.mobilesdk.models.account;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.CCUtils;

import org.json.JSONObject;

public class AccountGeneral extends ModelBase {

    private String logo;

    public AccountGeneral() {
    }

    public String getLogo() {
        return logo;
    }

    @Override
    public String serialize() {
        return null;
    }

    @Override
    public void deserialize(JSONObject json) {
        try {
            // An absent "logo" key gives an empty string, and a thrown exception is logged rather
            // than passed up.
            this.logo = json.optString("logo", "");
        } catch (Exception ex) {
            CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), ex);
        }
    }
}
