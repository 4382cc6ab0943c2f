/*
 * Describes one vehicle as five strings that are read from JSON, written back to a JSONObject, or
 * joined into a single display line. deserialize replaces missing keys with empty strings, which
 * displayVehicleInfo relies on, since it calls isEmpty on each field.
 */
package com.dravoro.mobilesdk.models.customer;

import com.dravoro.mobilesdk.models.ModelBase;

import org.json.JSONObject;

public class VehicleInfo extends ModelBase {
    String make;
    String model;
    String year;
    String color;
    String additionalInfo;

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public String serialize() {
        return null;
    }

    /**
     * org.json drops a key whose value is null, so fields never set are left out of the result;
     * any exception prints its stack trace and returns null.
     */
    public JSONObject serializeToJSONObject() {

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("make", make);
            jsonObject.put("model", model);
            jsonObject.put("year", year);
            jsonObject.put("color", color);
            jsonObject.put("additionalInfo", additionalInfo);
            return jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    @Override
    public void deserialize(JSONObject jsonObject) {
        // Empty-string fallbacks keep every field non-null for displayVehicleInfo.
        setMake(jsonObject.optString("make", ""));
        setModel(jsonObject.optString("model", ""));
        setYear(jsonObject.optString("year", ""));
        setColor(jsonObject.optString("color", ""));
        setAdditionalInfo(jsonObject.optString("additionalInfo", ""));
    }

    /**
     * Joins the non-empty parts in the order make, model, color, year, then additional info; for
     * example make "A", model "B", color "C", year "D" and empty additional info give "A, B, C,
     * D". Each field must be non-null, as it is after deserialize.
     */
    public String displayVehicleInfo() {
        StringBuilder vehicleInfoBuilder = new StringBuilder();
        if (!getMake().isEmpty()) {
            vehicleInfoBuilder.append(getMake()).append(", ");
        }

        if (!getModel().isEmpty()) {
            vehicleInfoBuilder.append(getModel()).append(", ");
        }

        if (!getColor().isEmpty()) {
            vehicleInfoBuilder.append(getColor()).append(", ");
        }

        if (!getYear().isEmpty()) {
            vehicleInfoBuilder.append(getYear());
        }

        if (!getAdditionalInfo().isEmpty()) {
            vehicleInfoBuilder.append(", ").append(getAdditionalInfo());
        }

        return vehicleInfoBuilder.toString();
    }
}
