/*
 * Reads one page of gift cards. The base class fills the paging fields, then each element of the
 * "data" array becomes a GiftCard appended to the data list.
 */
package com.dravoro.mobilesdk.models.pagination;

import com.dravoro.mobilesdk.models.giftcards.GiftCard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerGiftCardsResponse extends CCPaginationResponse {
    private List<GiftCard> data = new ArrayList<>();

    public List<GiftCard> getData() {
        return data;
    }

    public void setData(List<GiftCard> data) {
        this.data = data;
    }

    @Override
    public String serialize() {
        return "";
    }

    @Override
    public void deserialize(JSONObject object) {
        // Items are appended, not replaced, so a second call on the same object adds to the
        // earlier list. A missing "data" key leaves the list unchanged.
        super.deserialize(object);
        JSONArray giftcardsArrayJson = object.optJSONArray("data");
        if (giftcardsArrayJson != null) {
            for (int i = 0; i < giftcardsArrayJson.length(); i++) {
                JSONObject giftcardJson = giftcardsArrayJson.optJSONObject(i);
                GiftCard giftCard = new GiftCard();
                giftCard.deserialize(giftcardJson);
                this.data.add(giftCard);
            }
        }
    }
}
