/*
 * Reads one page of modifier groups. Paging fields come from the base class, then each "data"
 * element is deserialized into a ModifierGroup and appended to the list.
 */
package com.dravoro.mobilesdk.models.pagination;

import com.dravoro.mobilesdk.models.catalog.ModifierGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModifierGroupsResponse extends CCPaginationResponse {
    private List<ModifierGroup> data = new ArrayList<>();

    public List<ModifierGroup> getData() {
        return data;
    }

    public void setData(List<ModifierGroup> data) {
        this.data = data;
    }

    @Override
    public String serialize() {
        return "";
    }

    @Override
    public void deserialize(JSONObject object) {
        // Called first so that total, offset and limit are set even when "data" is missing or is
        // not an array.
        super.deserialize(object);
        JSONArray modifierGroupsArrayJson = object.optJSONArray("data");
        if (modifierGroupsArrayJson != null) {
            // Entries are added to the existing list, so a list supplied through setData is
            // extended rather than replaced.
            for (int i = 0; i < modifierGroupsArrayJson.length(); i++) {
                JSONObject modifierGroupJson = modifierGroupsArrayJson.optJSONObject(i);
                ModifierGroup modifierGroup = new ModifierGroup();
                modifierGroup.deserialize(modifierGroupJson);
                this.data.add(modifierGroup);
            }
        }
    }
}
