/*
 * Read-only notification record filled from JSON by deserialize. The getters return what was read,
 * and serialize always returns null.
 */
package com.dravoro.mobilesdk.models;

import com.dravoro.mobilesdk.utilities.CCUtils;

import org.json.JSONObject;

public class PushNotification extends ModelBase {

    private long id;
    private String title;
    private String message;
    private String type;
    /**
     * Boxed, so it is null until deserialize runs; deserialize always sets it and reads a missing
     * key as false.
     */
    private Boolean isRead;

    public PushNotification() {
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    /**
     * @return PushNotificationType.promotional or PushNotificationType.informational
     */
    public String getType() {
        return type;
    }

    public Boolean isRead() {
        return isRead;
    }

    @Override
    public String serialize() {
        return null;
    }

    @Override
    public void deserialize(JSONObject json) {
        try {
            // Missing keys fall back to 0 or an empty string, so none of these fields is null
            // after a successful read. If an exception is thrown, it is logged and the fields
            // after it keep their earlier values.
            this.id = json.optLong("id", 0);
            this.title = json.optString("title", "");
            this.message = json.optString("message", "");
            this.type = json.optString("type", "");
            this.isRead = json.optBoolean("isRead", false);
        } catch (Exception ex) {
            CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), ex);
        }
    }
}
