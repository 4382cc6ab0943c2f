/*
 * Reads one page of menu sections: after the base class reads the paging fields, each "data" entry
 * is parsed by Section.deserialize, which also collects that section's channel mods. serialize
 * returns an empty string, so this response is only read.
 */
package com.dravoro.mobilesdk.models.pagination;

import com.dravoro.mobilesdk.models.order.Section;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SectionsResponse extends CCPaginationResponse {
    private List<Section> data = new ArrayList<>();

    public List<Section> getData() {
        return data;
    }

    public void setData(List<Section> data) {
        this.data = data;
    }

    @Override
    public String serialize() {
        return "";
    }

    @Override
    public void deserialize(JSONObject object) {
        super.deserialize(object);
        JSONArray sectionArrayJson = object.optJSONArray("data");
        if (sectionArrayJson != null) {
            for (int i = 0; i < sectionArrayJson.length(); i++) {
                JSONObject sectionJson = sectionArrayJson.optJSONObject(i);
                Section section = new Section();
                // A section whose parse fails partway is still added with whatever fields were
                // set.
                section.deserialize(sectionJson);
                this.data.add(section);
            }
        }
    }
}
