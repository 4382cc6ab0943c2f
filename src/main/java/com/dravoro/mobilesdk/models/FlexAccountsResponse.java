/*
 * Pairs the pagination fields read by the parent class with a list of FlexAccount items parsed
 * from the data array.
 */
package com.dravoro.mobilesdk.models;

import com.dravoro.mobilesdk.models.pagination.CCPaginationResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlexAccountsResponse extends CCPaginationResponse {
    private List<FlexAccount> data = new ArrayList<>();

    public List<FlexAccount> getData() {
        return data;
    }

    public void setData(List<FlexAccount> data) {
        this.data = data;
    }

    @Override
    public String serialize() {
        return "";
    }

    /**
     * Appends without clearing, so calling twice duplicates entries; without a data array the list
     * is unchanged, and a non-object element hands null to FlexAccount.deserialize.
     */
    @Override
    public void deserialize(JSONObject json) {
        super.deserialize(json);
        JSONArray items = json.optJSONArray("data");
        if (items != null){
            for(int i = 0; i < items.length(); i++){
                JSONObject flexAccountJson = items.optJSONObject(i);
                FlexAccount flexAccount = new FlexAccount();
                flexAccount.deserialize(flexAccountJson);
                data.add(flexAccount);
            }
        }
    }
}
