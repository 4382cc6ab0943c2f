/*
 * Holds a delivery street address, city, state and ZIP code as strings and moves them to and from
 * JSON. serializeToJSONObject writes the four fields under matching keys. deserialize reads them
 * back, using empty strings for missing keys. displayAddress joins whichever parts are non-empty
 * into one line. serialize hands the object to the shared JSONUtil helper instead of using the
 * hand-built JSONObject.
 */
package com.dravoro.mobilesdk.models.order;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.JSONUtil;

import org.json.JSONObject;

public class DeliveryAddress extends ModelBase {

    private String address;

    private String city;

    private String state;

    private String zipCode;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }


    @Override
    public String serialize() {
        return JSONUtil.serialize(this);
    }

    /**
     * org.json's put drops a key when given null, so unset fields are left out rather than written
     * as null.
     */
    public JSONObject serializeToJSONObject() {
        try {
            JSONObject json = new JSONObject();
            json.put("address", this.address);
            json.put("state", this.state);
            json.put("city", this.city);
            json.put("zipCode", this.zipCode);
            return json;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void deserialize(JSONObject json) {
        // Missing keys become "" rather than null, so displayAddress later treats them as absent
        // and skips them.
        this.setAddress(json.optString("address", ""));
        this.setState(json.optString("state", ""));
        this.setCity(json.optString("city", ""));
        this.setZipCode(json.optString("zipCode", ""));
    }

    /**
     * Each non-empty part before the ZIP is followed by ", ", so address A, city B, state C and
     * ZIP D give "A, B, C, D"; with nothing set the result is "".
     */
    public String displayAddress() {
        StringBuilder sb = new StringBuilder();

        if (this.getAddress() != null && !this.getAddress().isEmpty()) {
            sb.append(this.getAddress());
            sb.append(", ");
        }

        if (this.getCity() != null && !this.getCity().isEmpty()) {
            sb.append(this.getCity());
            sb.append(", ");
        }

        if (this.getState() != null && !this.getState().isEmpty()) {
            sb.append(this.getState());
            sb.append(", ");
        }

        if (this.getZipCode() != null && !this.getZipCode().isEmpty()) {
            sb.append(this.getZipCode());
        }

        return sb.toString();

    }
}
