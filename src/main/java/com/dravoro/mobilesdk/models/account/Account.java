/*
 * Store account model built from server JSON. deserialize reads the flat fields, then parses the
 * nested settings, setup, extras and capabilities objects into their own models. The getters
 * derive display values from that state: a fallback name, a comma-joined address, the order types
 * of the setup, and a quantity suggestion looked up in the catalog settings of the extras. Only
 * distance and capabilities can be changed after reading, and serialize always returns null.
 */
package com.dravoro.mobilesdk.models.account;

import com.dravoro.mobilesdk.models.AccountCapabilities;
import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.models.SiteSetting;
import com.dravoro.mobilesdk.utilities.CCUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Account extends ModelBase {

    private long id;
    private long parentAccountId;
    private String name;
    private String displayName;
    private String externalId;
    private boolean isListingOnly;
    private String phoneNumber;
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String zip;
    private double latitude;
    private double longitude;
    /**
     * Starts as the JSON value (0 when absent) and can be overwritten by setDistance.
     */
    private double distance;
    private SiteSetting settings;
    private OrderSettings setup;
    private AccountExtras extras;
    private AccountCapabilities capabilities;

    public Account() {
    }

    public long getId() {
        return id;
    }

    public long getParentAccountId() {
        return parentAccountId;
    }

    /**
     * @return the display name of the store, or its name when it has none
     */
    public String getDisplayName() {
        // deserialize defaults both name and displayName to an empty string, so once read, an
        // account with neither yields "" rather than null.
        if (CCUtils.isStringEmpty(displayName)) {
            return name;
        }
        return displayName;
    }

    public String getExternalId() {
        return externalId;
    }

    public boolean isListingOnly() {
        return isListingOnly;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * @return the distance in meters from the current location, set by the app
     */
    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public SiteSetting getSettings() {
        return settings;
    }

    public OrderSettings getSetup() {
        return setup;
    }

    public AccountExtras getExtras() {
        return extras;
    }

    public AccountCapabilities getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(AccountCapabilities capabilities) {
        this.capabilities = capabilities;
    }

    public List<String> allowedOrderTypes() {
        // Without setup, a fresh empty list is returned on each call, so items added to it are not
        // kept anywhere.
        return setup != null ? setup.getAllowedOrderTypes() : new ArrayList<>();
    }

    /**
     * @param name the suggestion name an item refers to (ItemExtras.quantitySuggestion)
     * @return the matching quantity suggestion of the catalog settings, or null
     */
    public QuantitySuggestion getQuantitySuggestions(String name) {
        // Each link of the extras, catalog settings and suggestions chain is null-checked before
        // the loop.
        if (CCUtils.isStringEmpty(name) || extras == null || extras.getCatalogSettings() == null
                || extras.getCatalogSettings().getQuantitySuggestions() == null) {
            return null;
        }
        for (QuantitySuggestion quantitySuggestion : extras.getCatalogSettings().getQuantitySuggestions()) {
            // The match is exact and case-sensitive; with duplicate names, the first one in the
            // list wins.
            if (name.equals(quantitySuggestion.getName())) {
                return quantitySuggestion;
            }
        }
        return null;
    }

    public String displayAddress() {
        StringBuilder sb = new StringBuilder();
        // Parts are joined in this fixed order and empty ones are skipped, so no stray separators
        // appear. For example, address1 "A", address2 "", city "B", state "C" and zip "D" give "A,
        // B, C, D".
        String[] parts = {address1, address2, city, state, zip};
        for (String part : parts) {
            if (!CCUtils.isStringEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    @Override
    public String serialize() {
        return null;
    }

    @Override
    public void deserialize(JSONObject json) {
        try {
            // Missing scalar keys fall back to empty strings and zeros, so these fields are never
            // null after a successful read.
            this.id = json.optLong("id", 0);
            this.parentAccountId = json.optLong("parentAccountId", 0);
            this.name = json.optString("name", "");
            this.displayName = json.optString("displayName", "");
            this.externalId = json.optString("externalId", "");
            this.isListingOnly = json.optBoolean("isListingOnly", false);
            this.phoneNumber = json.optString("phoneNumber", "");
            this.address1 = json.optString("address1", "");
            this.address2 = json.optString("address2", "");
            this.city = json.optString("city", "");
            this.state = json.optString("state", "");
            this.zip = json.optString("zip", "");
            this.latitude = json.optDouble("latitude", 0);
            this.longitude = json.optDouble("longitude", 0);
            this.distance = json.optDouble("distance", 0);

            // The nested objects are read in this order inside one try block. An exception while
            // parsing one of them skips every later one, which keeps its earlier value (null on a
            // new account).
            if (json.has("settings")) {
                SiteSetting siteSetting = new SiteSetting();
                // The value is fetched as a string and parsed again into a new JSONObject before
                // SiteSetting reads it.
                siteSetting.deserialize(new JSONObject(json.getString("settings")));
                this.settings = siteSetting;
            }

            if (json.has("setup")) {
                OrderSettings orderSettings = new OrderSettings();
                orderSettings.deserialize(new JSONObject(json.getString("setup")));
                this.setup = orderSettings;
            }

            if (json.has("extras")) {
                AccountExtras accountExtras = new AccountExtras();
                accountExtras.deserialize(new JSONObject(json.getString("extras")));
                this.extras = accountExtras;
            }

            if (json.has("capabilities")) {
                AccountCapabilities accountCapabilities = new AccountCapabilities();
                // Unlike the three above, capabilities is taken directly with getJSONObject, which
                // throws when the value is not a JSON object.
                accountCapabilities.deserialize(json.getJSONObject("capabilities"));
                this.capabilities = accountCapabilities;
            }
        } catch (Exception ex) {
            CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), ex);
        }
    }
}
