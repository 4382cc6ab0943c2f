/*
 * Holds a theme name and an optional ThemeSetting read from JSON; deserialize logs any failure
 * instead of throwing, and serialize returns null.
 */
package com.dravoro.mobilesdk.models;

import com.dravoro.mobilesdk.utilities.CCUtils;

import org.json.JSONObject;

public class SiteSetting extends ModelBase {
    private String themeName;
    private ThemeSetting themeSettings;

    public SiteSetting() {}

    public SiteSetting(String themeName, ThemeSetting themeSettings) {
        this.themeName = themeName;
        this.themeSettings = themeSettings;
    }

    public String getThemeName() {
        return themeName;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    public ThemeSetting getThemeSettings() {
        return themeSettings;
    }

    public void setThemeSettings(ThemeSetting themeSettings) {
        this.themeSettings = themeSettings;
    }

    @Override
    public String serialize() {
        return null;
    }

    /**
     * themeName defaults to an empty string when the key is absent.
     */
    @Override
    public void deserialize(JSONObject json) {
        try {
            this.setThemeName(json.optString("themeName", ""));

            // A themeSettings value that is not an object makes optJSONObject return null, which
            // leaves themeSettings unset rather than failing.
            if (json.has("themeSettings")) {
                JSONObject jThemeSetting = json.optJSONObject("themeSettings");
                if (jThemeSetting != null) {
                    ThemeSetting themeSetting = new ThemeSetting();
                    themeSetting.deserialize(jThemeSetting);
                    this.setThemeSettings(themeSetting);
                }
            }

        } catch (Exception ex) {
            CCUtils.logClientException(null, "Deserialization Error in -> " + this.getClass().getSimpleName(), ex);
        }
    }
}
