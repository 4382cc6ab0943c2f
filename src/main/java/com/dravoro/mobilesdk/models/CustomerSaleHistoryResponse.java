/*
 * Pairs the pagination fields read by the parent class with a list of SaleHistory items parsed
 * from the data array.
 */
package com.dravoro.mobilesdk.models;

import com.dravoro.mobilesdk.models.history.SaleHistory;
import com.dravoro.mobilesdk.models.pagination.CCPaginationResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerSaleHistoryResponse extends CCPaginationResponse {
    private List<SaleHistory> data = new ArrayList<>();

    public List<SaleHistory> getData() {
        return data;
    }

    public void setData(List<SaleHistory> data) {
        this.data = data;
    }

    @Override
    public String serialize() {
        return "";
    }

    /**
     * Appends to the existing list without clearing it, so a second call duplicates entries; a
     * missing data array leaves the list unchanged, and a non-object element passes null to
     * SaleHistory.deserialize.
     */
    @Override
    public void deserialize(JSONObject json) {
        super.deserialize(json);
        JSONArray items = json.optJSONArray("data");
        if (items != null){
            for(int i = 0; i < items.length(); i++){
                JSONObject saleHistoryJson = items.optJSONObject(i);
                SaleHistory saleHistory = new SaleHistory();
                saleHistory.deserialize(saleHistoryJson);
                data.add(saleHistory);
            }
        }
    }
}
