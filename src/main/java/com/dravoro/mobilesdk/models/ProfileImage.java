/*
 * Holds one image URL read from JSON by deserialize; serialize always returns null.
 */
package com.dravoro.mobilesdk.models;

import com.dravoro.mobilesdk.utilities.CCUtils;

import org.json.JSONObject;

public class ProfileImage extends ModelBase {

    private String imageUrl;

    public ProfileImage() {
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public String serialize() {
        return null;
    }

    @Override
    public void deserialize(JSONObject json) {
        try {
            // A missing key gives an empty string rather than null, and any exception is logged
            // instead of thrown.
            this.imageUrl = json.optString("imageUrl", "");
        } catch (Exception ex) {
            CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), ex);
        }
    }
}
