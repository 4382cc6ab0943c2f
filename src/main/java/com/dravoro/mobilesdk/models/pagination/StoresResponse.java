/*
 * Reads one page of stores, each held as an Account. super.deserialize takes the paging fields,
 * then every "data" entry is deserialized into a new Account and appended in order. serialize
 * returns an empty string.
 */
package com.dravoro.mobilesdk.models.pagination;

import com.dravoro.mobilesdk.models.account.Account;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoresResponse extends CCPaginationResponse {
    private List<Account> data = new ArrayList<>();

    public List<Account> getData() {
        return data;
    }

    public void setData(List<Account> data) {
        this.data = data;
    }

    @Override
    public String serialize() {
        return "";
    }

    @Override
    public void deserialize(JSONObject object) {
        super.deserialize(object);
        // Entries are appended, so reusing an instance for a second page mixes both pages.
        JSONArray storeArrayJson = object.optJSONArray("data");
        if (storeArrayJson != null) {
            for (int i = 0; i < storeArrayJson.length(); i++) {
                JSONObject storeJson = storeArrayJson.optJSONObject(i);
                Account store = new Account();
                store.deserialize(storeJson);
                this.data.add(store);
            }
        }
    }
}
