/*
 * Groups four nested account sections (general, settings, order setup and catalog settings), each
 * read from its own JSON key. For each key that is present, deserialize creates a fresh model,
 * fills it through that model's own deserialize and stores it with the setter. Absent keys leave
 * the field unchanged. The SerializedName annotations tie fields to Gson names, and orderSettings
 * is bound to the key orderSetup.
 */
package com.dravoro.mobilesdk.models.account;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.CCUtils;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class AccountExtras extends ModelBase {

    @SerializedName("catalogSettings")
    private AccountCatalogSettings catalogSettings;

    @SerializedName("general")
    private AccountGeneral general;

    @SerializedName("settings")
    private AccountSettings settings;

    /**
     * The JSON key is orderSetup, not orderSettings, both here and in deserialize.
     */
    @SerializedName("orderSetup")
    private OrderSettings orderSettings;

    public AccountCatalogSettings getCatalogSettings() {
        return catalogSettings;
    }

    public void setCatalogSettings(AccountCatalogSettings catalogSettings) {
        this.catalogSettings = catalogSettings;
    }

    public AccountGeneral getGeneral() {
        return general;
    }

    public void setGeneral(AccountGeneral general) {
        this.general = general;
    }

    public AccountSettings getSettings() {
        return settings;
    }

    public void setSettings(AccountSettings settings) {
        this.settings = settings;
    }

    public OrderSettings getOrderSettings() {
        return orderSettings;
    }

    public void setOrderSettings(OrderSettings orderSettings) {
        this.orderSettings = orderSettings;
    }

    @Override
    public String serialize() {
        return null;
    }

    @Override
    public void deserialize(JSONObject json) {

        // getJSONObject throws when a present key holds anything other than an object, and nested
        // deserialize calls may also throw. The catch logs the error and stops, so sections after
        // the failing one are not read while earlier ones stay set. For example, if settings is a
        // string, general is set but orderSetup and catalogSettings are skipped.
        try {

            if (json.has("general")) {
                AccountGeneral accountGeneral = new AccountGeneral();
                accountGeneral.deserialize(json.getJSONObject("general"));
                setGeneral(accountGeneral);
            }

            if (json.has("settings")) {
                AccountSettings settings = new AccountSettings();
                settings.deserialize(json.getJSONObject("settings"));
                setSettings(settings);
            }

            if (json.has("orderSetup")) {
                OrderSettings orderSettings = new OrderSettings();
                orderSettings.deserialize(json.getJSONObject("orderSetup"));
                setOrderSettings(orderSettings);
            }

            if (json.has("catalogSettings")) {
                AccountCatalogSettings catalogSettings = new AccountCatalogSettings();
                catalogSettings.deserialize(json.getJSONObject("catalogSettings"));
                setCatalogSettings(catalogSettings);
            }

        } catch (Exception ex) {
            CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), ex);
        }
    }
}
