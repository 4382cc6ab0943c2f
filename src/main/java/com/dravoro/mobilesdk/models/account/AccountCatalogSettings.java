/*
 * Holds the list of quantity suggestions read from a JSON object. deserialize builds a fresh list
 * from the quantitySuggestions array and hands each element to its own new QuantitySuggestion.
 */
package com.dravoro.mobilesdk.models.account;

import com.dravoro.mobilesdk.models.ModelBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountCatalogSettings extends ModelBase {

    private List<QuantitySuggestion> quantitySuggestions;

    public List<QuantitySuggestion> getQuantitySuggestions() {
        return quantitySuggestions;
    }

    public void setQuantitySuggestions(List<QuantitySuggestion> quantitySuggestions) {
        this.quantitySuggestions = quantitySuggestions;
    }

    @Override
    public String serialize() {
        return null;
    }

    @Override
    public void deserialize(JSONObject json) {

        // If the key is present but its value is not an array, optJSONArray yields null and an
        // empty list is still set, replacing any earlier list. If the key is absent, the field
        // keeps its previous value.
        if (json.has("quantitySuggestions")) {

            List<QuantitySuggestion> quantitySuggestions = new ArrayList<>();

            JSONArray jsonArray = json.optJSONArray("quantitySuggestions");

            if (jsonArray != null) {

                for (int index = 0; index < jsonArray.length(); index++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(index);
                    QuantitySuggestion quantitySuggestion = new QuantitySuggestion();
                    quantitySuggestion.deserialize(jsonObject);
                    quantitySuggestions.add(quantitySuggestion);
                }
            }
            setQuantitySuggestions(quantitySuggestions);
        }
    }
}
