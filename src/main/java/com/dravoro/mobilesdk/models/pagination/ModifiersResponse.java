/*
 * Reads one page of modifiers. After the base class sets total, offset and limit, each object in
 * the "data" array becomes a Modifier appended to the data list.
 */
package com.dravoro.mobilesdk.models.pagination;

import com.dravoro.mobilesdk.models.catalog.Modifier;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModifiersResponse extends CCPaginationResponse {
    private List<Modifier> data = new ArrayList<>();

    public List<Modifier> getData() {
        return data;
    }

    public void setData(List<Modifier> data) {
        this.data = data;
    }

    @Override
    public String serialize() {
        return "";
    }

    @Override
    public void deserialize(JSONObject object) {
        super.deserialize(object);
        // optJSONArray gives null for a missing or non-array "data", and the check then leaves the
        // list as it was.
        JSONArray modifiersArrayJson = object.optJSONArray("data");
        if (modifiersArrayJson != null) {
            for (int i = 0; i < modifiersArrayJson.length(); i++) {
                JSONObject modifierJson = modifiersArrayJson.optJSONObject(i);
                Modifier modifier = new Modifier();
                modifier.deserialize(modifierJson);
                this.data.add(modifier);
            }
        }
    }
}
