/*
 * Holds one section label read from JSON, defaulting to an empty string when the key is absent;
 * serialize returns null.
 */
package com.dravoro.mobilesdk.models;

import com.dravoro.mobilesdk.utilities.CCUtils;

import org.json.JSONObject;

public class ThemeSetting extends ModelBase {
    private String sectionLabel;

    public ThemeSetting() {}

    public String getSectionLabel() {
        return sectionLabel;
    }

    public void setSectionLabel(String sectionLabel) {
        this.sectionLabel = sectionLabel;
    }

    public ThemeSetting(String sectionLabel) {
        this.sectionLabel = sectionLabel;
    }

    @Override
    public String serialize() {
        return null;
    }

    /**
     * Failures are passed to CCUtils.logClientException with the class name rather than thrown.
     */
    @Override
    public void deserialize(JSONObject json) {
        try {
            this.setSectionLabel(json.optString("sectionLabel", ""));
        } catch (Exception ex) {
            CCUtils.logClientException(null, "Deserialization Error in -> " + this.getClass().getSimpleName(), ex);
        }
    }
}
