/*
 * Reads one page of push notifications. The base class sets the paging window, then every element
 * of "data" is deserialized into a PushNotification and appended in array order.
 */
package com.dravoro.mobilesdk.models.pagination;

import com.dravoro.mobilesdk.models.PushNotification;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsResponse extends CCPaginationResponse {
    private List<PushNotification> data = new ArrayList<>();

    public List<PushNotification> getData() {
        return data;
    }

    public void setData(List<PushNotification> data) {
        this.data = data;
    }

    @Override
    public String serialize() {
        return "";
    }

    @Override
    public void deserialize(JSONObject object) {
        // Paging fields are read before the list, so hasReachedLastPage and getNextOffset work
        // even for a page with no items.
        super.deserialize(object);
        JSONArray notificationsArrayJson = object.optJSONArray("data");
        if (notificationsArrayJson != null) {
            for (int i = 0; i < notificationsArrayJson.length(); i++) {
                JSONObject notificationJson = notificationsArrayJson.optJSONObject(i);
                PushNotification notification = new PushNotification();
                notification.deserialize(notificationJson);
                this.data.add(notification);
            }
        }
    }
}
