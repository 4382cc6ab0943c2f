/*
 * Builds a customer's wallet from one JSON response: an optional customer summary plus two lists
 * of offers, issued offers and eligible rewards. deserialize keeps the raw JSON object for
 * callers, then fills the summary and both lists in turn. Unlike its neighbours in this package,
 * it reads no paging fields.
 */
package com.dravoro.mobilesdk.models.pagination;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.models.customer.CustomerSummary;
import com.dravoro.mobilesdk.models.offers.Offer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerWalletResponse extends ModelBase {
    /**
     * Reference to the object passed to deserialize, exposed through getJsonObject for fields this
     * model does not map.
     */
    private JSONObject jsonObject;
    private CustomerSummary customerSummary;
    private List<Offer> issuedOffers = new ArrayList<>();
    private List<Offer> eligibleRewards = new ArrayList<>();

    public CustomerSummary getCustomerSummary() {
        return customerSummary;
    }

    private void setCustomerSummary(CustomerSummary customerSummary) {
        this.customerSummary = customerSummary;
    }

    public List<Offer> getIssuedOffers() {
        return issuedOffers;
    }

    public List<Offer> getEligibleRewards() {
        return eligibleRewards;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    private void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    @Override
    public String serialize() {
        return null;
    }

    @Override
    public void deserialize(JSONObject object) {
        setJsonObject(object);

        // The summary stays null when the key is absent, so callers of getCustomerSummary must
        // handle null.
        if (object.has("customerSummary")) {
            JSONObject customerJSON = object.optJSONObject("customerSummary");

            CustomerSummary customerSummary = new CustomerSummary();
            customerSummary.deserialize(customerJSON);
            this.setCustomerSummary(customerSummary);
        }

        // Each list is filled only when its key holds an array. Elements are appended to the lists
        // created at construction, so repeated calls accumulate.
        JSONArray issuedOffersJSONArray = object.optJSONArray("issuedOffers");
        if (issuedOffersJSONArray != null) {
            for (int i = 0; i < issuedOffersJSONArray.length(); i++) {
                JSONObject offerJSON = issuedOffersJSONArray.optJSONObject(i);

                Offer offer = new Offer();
                offer.deserialize(offerJSON);
                this.issuedOffers.add(offer);
            }
        }

        JSONArray eligibleOffersJSONArray = object.optJSONArray("eligibleRewards");
        if (eligibleOffersJSONArray != null) {
            for (int i = 0; i < eligibleOffersJSONArray.length(); i++) {
                JSONObject offerJSON = eligibleOffersJSONArray.optJSONObject(i);

                Offer offer = new Offer();
                offer.deserialize(offerJSON);
                this.eligibleRewards.add(offer);
            }
        }
    }
}
