/*
 * Describes the person receiving a delivery, with name, email, phone and a nested DeliveryAddress,
 * and converts it to and from JSON. Serialization writes only the strings that
 * CCUtils.isStringEmpty does not report as empty. It embeds the address through
 * DeliveryAddress.serializeToJSONObject. Deserialization rebuilds the address through
 * DeliveryAddress.deserialize, but only when its key is present.
 */
package com.dravoro.mobilesdk.models.order;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.CCUtils;
import com.dravoro.mobilesdk.utilities.JSONUtil;

import org.json.JSONObject;

public class DeliveryCustomer extends ModelBase {

    private String email;

    private String name;

    private String phone;

    private DeliveryAddress deliveryAddress;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public DeliveryAddress getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(DeliveryAddress deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }


    @Override
    public String serialize() {
        return JSONUtil.serialize(this);
    }

    public JSONObject serializeToJSONObject() {
        try {
            JSONObject json = new JSONObject();
            if (!CCUtils.isStringEmpty(name)) {
                json.put("name", this.name);
            }
            if (!CCUtils.isStringEmpty(email)) {
                json.put("email", this.email);
            }
            if (!CCUtils.isStringEmpty(phone)) {
                json.put("phone", this.phone);
            }
            if (deliveryAddress != null) {
                // The nested address is stored as a JSON object under "deliveryAddress"; if that
                // call returns null, put drops the key instead.
                json.put("deliveryAddress", this.deliveryAddress.serializeToJSONObject());
            }
            return json;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void deserialize(JSONObject json) {
        try {
            // The strings are read first and default to "", so they stay set even if the address
            // step below throws.
            this.setName(json.optString("name", ""));
            this.setEmail(json.optString("email", ""));
            this.setPhone(json.optString("phone", ""));

            // Without the key, any address already held is left unchanged; getJSONObject throws
            // when the value is not an object, and the empty catch then also leaves the previous
            // address in place.
            if (json.has("deliveryAddress")) {
                DeliveryAddress deliveryAddress = new DeliveryAddress();
                deliveryAddress.deserialize(json.getJSONObject("deliveryAddress"));
                this.setDeliveryAddress(deliveryAddress);
            }
        } catch (Exception e) {

        }
    }
}
