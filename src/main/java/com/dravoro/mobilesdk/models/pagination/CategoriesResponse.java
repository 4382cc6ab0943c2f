/*
 * Reads one page of categories: the base pagination class parses its own fields from the object
 * first, then each entry of the "data" array becomes a Category appended to the list. serialize
 * returns an empty string, so this response is only read.
 */
package com.dravoro.mobilesdk.models.pagination;

import com.dravoro.mobilesdk.models.catalog.Category;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoriesResponse extends CCPaginationResponse {
    private List<Category> data = new ArrayList<>();

    public List<Category> getData() {
        return data;
    }

    public void setData(List<Category> data) {
        this.data = data;
    }

    @Override
    public String serialize() {
        return "";
    }

    @Override
    public void deserialize(JSONObject object) {
        super.deserialize(object);
        // A missing or non-array "data" key leaves the list as it was.
        JSONArray categoryArrayJson = object.optJSONArray("data");
        if (categoryArrayJson != null) {
            for (int i = 0; i < categoryArrayJson.length(); i++) {
                JSONObject categoryJson = categoryArrayJson.optJSONObject(i);
                Category category = new Category();
                category.deserialize(categoryJson);
                this.data.add(category);
            }
        }
    }
}
