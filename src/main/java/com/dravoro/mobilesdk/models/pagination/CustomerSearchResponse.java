/*
 * Reads one page of customer search results: super.deserialize handles the paging fields, then
 * every object in "data" becomes a Customer in list order. serialize gives an empty string.
 */
package com.dravoro.mobilesdk.models.pagination;

import com.dravoro.mobilesdk.models.customer.Customer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerSearchResponse extends CCPaginationResponse {
    private List<Customer> data = new ArrayList<>();

    public List<Customer> getData() {
        return data;
    }

    public void setData(List<Customer> data) {
        this.data = data;
    }

    @Override
    public String serialize() {
        return "";
    }

    @Override
    public void deserialize(JSONObject object) {
        super.deserialize(object);
        JSONArray customerArrayJson = object.optJSONArray("data");
        if (customerArrayJson != null) {
            for (int i = 0; i < customerArrayJson.length(); i++) {
                JSONObject customerJson = customerArrayJson.optJSONObject(i);
                Customer customer = new Customer();
                customer.deserialize(customerJson);
                // Results accumulate: a second deserialize on the same instance appends after the
                // first page instead of replacing it.
                this.data.add(customer);
            }
        }
    }
}
