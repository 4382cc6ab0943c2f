/*
 * Named list of selectable quantity strings, filled from JSON by deserialize and found by name
 * through Account.getQuantitySuggestions. serialize always returns null.
 */
package com.dravoro.mobilesdk.models.account;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.CCUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuantitySuggestion extends ModelBase {

    private String name;
    /**
     * The getter returns this list itself, so changes a caller makes to it show up in the
     * suggestion.
     */
    private List<String> quantityValues = new ArrayList<>();

    public QuantitySuggestion() {
    }

    /**
     * @return the name that ItemExtras.quantitySuggestion refers to
     */
    public String getName() {
        return name;
    }

    /**
     * @return the selectable display quantities, e.g. "0.5", "1", "1.5"
     */
    public List<String> getQuantityValues() {
        return quantityValues;
    }

    @Override
    public String serialize() {
        return null;
    }

    @Override
    public void deserialize(JSONObject json) {
        try {
            this.name = json.optString("name", "");

            // A missing or non-array "quantityValues" leaves the list empty.
            JSONArray jsonArray = json.optJSONArray("quantityValues");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element is taken in its string form and appended, so calling
                    // deserialize twice doubles the list.
                    quantityValues.add(jsonArray.optString(i));
                }
            }
        } catch (Exception ex) {
            CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), ex);
        }
    }
}
