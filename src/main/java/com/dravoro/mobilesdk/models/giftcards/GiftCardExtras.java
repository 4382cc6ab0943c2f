package com.dravoro.mobilesdk.models.giftcards;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.CCUtils;

import org.json.JSONObject;

/**
 * Media links for a gift card. They are only read from JSON, because serialize() returns null.
 */
public class GiftCardExtras extends ModelBase {

    private String imageUrl;
    private String videoUrl;

    public GiftCardExtras() {
    }

    /**
     * @return the card image url, or null when the card has none
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * @return the card video url, or null when the card has none
     */
    public String getVideoUrl() {
        return videoUrl;
    }

    @Override
    public String serialize() {
        return null;
    }

    @Override
    public void deserialize(JSONObject json) {
        try {
            // isNull is true both for a missing key and for a JSON null, so either case leaves the
            // getter returning null.
            this.imageUrl = json.isNull("imageUrl") ? null : json.optString("imageUrl");
            this.videoUrl = json.isNull("videoUrl") ? null : json.optString("videoUrl");
        } catch (Exception ex) {
            CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), ex);
        }
    }
}
