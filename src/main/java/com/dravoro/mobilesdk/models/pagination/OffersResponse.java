/*
 * Reads one page of offers. The base pagination class reads its fields first. Then each element of
 * "data" becomes an Offer added to the list, which grows across repeated deserialize calls.
 * serialize returns an empty string.
 */
package com.dravoro.mobilesdk.models.pagination;

import com.dravoro.mobilesdk.models.offers.Offer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OffersResponse extends CCPaginationResponse {
    private List<Offer> data = new ArrayList<>();

    public List<Offer> getData() {
        return data;
    }

    public void setData(List<Offer> data) {
        this.data = data;
    }

    @Override
    public String serialize() {
        return "";
    }

    @Override
    public void deserialize(JSONObject object) {
        super.deserialize(object);
        // setData can swap this list, and later parsing then appends to the supplied one.
        JSONArray offerArrayJson = object.optJSONArray("data");
        if (offerArrayJson != null) {
            for (int i = 0; i < offerArrayJson.length(); i++) {
                JSONObject offerJson = offerArrayJson.optJSONObject(i);
                Offer offer = new Offer();
                offer.deserialize(offerJson);
                this.data.add(offer);
            }
        }
    }
}
