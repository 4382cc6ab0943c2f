/*
 * Reads one page of catalog items from a response: the base class parses paging fields, and the
 * loop turns each "data" entry into an Item appended in server order. Nothing is written back;
 * serialize returns an empty string.
 */
package com.dravoro.mobilesdk.models.pagination;

import com.dravoro.mobilesdk.models.catalog.Item;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemsResponse extends CCPaginationResponse {
    private List<Item> data = new ArrayList<>();

    public List<Item> getData() {
        return data;
    }

    public void setData(List<Item> data) {
        this.data = data;
    }

    @Override
    public String serialize() {
        return "";
    }

    @Override
    public void deserialize(JSONObject object) {
        super.deserialize(object);
        // Without a "data" array the list keeps its earlier contents, empty for a new response.
        JSONArray itemArrayJson = object.optJSONArray("data");
        if (itemArrayJson != null) {
            for (int i = 0; i < itemArrayJson.length(); i++) {
                JSONObject itemJson = itemArrayJson.optJSONObject(i);
                Item item = new Item();
                item.deserialize(itemJson);
                this.data.add(item);
            }
        }
    }
}
