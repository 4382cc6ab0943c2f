/*
 * Reads a paginated list of payment methods. deserialize passes the whole JSON to
 * CCPaginationResponse.deserialize, then turns each element of the "data" array into a
 * PaymentMethod and appends it to the list. serialize produces only an empty string.
 */
package com.dravoro.mobilesdk.models;

import com.dravoro.mobilesdk.models.pagination.CCPaginationResponse;
import com.dravoro.mobilesdk.models.payments.PaymentMethod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentMethodsResponse extends CCPaginationResponse {
    private List<PaymentMethod> data = new ArrayList<>();

    public List<PaymentMethod> getData() {
        return data;
    }

    public void setData(List<PaymentMethod> data) {
        this.data = data;
    }

    @Override
    public String serialize() {
        return "";
    }

    @Override
    public void deserialize(JSONObject json) {
        super.deserialize(json);
        // A missing or non-array "data" leaves the list as it was. Entries are appended and never
        // replaced, so a second call on the same object adds duplicates.
        JSONArray items = json.optJSONArray("data");
        if (items != null){
            for(int i = 0; i < items.length(); i++){
                JSONObject paymentMethodJson = items.optJSONObject(i);
                PaymentMethod paymentMethod = new PaymentMethod();
                paymentMethod.deserialize(paymentMethodJson);
                data.add(paymentMethod);
            }
        }
    }
}
