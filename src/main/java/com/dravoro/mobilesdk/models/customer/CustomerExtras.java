/*
 * Holds a customer's saved delivery addresses and vehicles, filled from a JSON object by
 * deserialize. For each array element it builds a DeliveryAddress or VehicleInfo and passes that
 * element's object to the new instance's own deserialize. The lists are stored and returned by
 * reference through the setters and getters, and serialize yields an empty string, so this class
 * offers no JSON output of its own.
 */
package com.dravoro.mobilesdk.models.customer;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.models.order.DeliveryAddress;
import com.dravoro.mobilesdk.utilities.CCUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerExtras extends ModelBase {

    /**
     * Stays null until deserialize sees the key; a present key whose value is not an array yields
     * an empty list.
     */
    private List<DeliveryAddress> deliveryAddresses;
    private List<VehicleInfo> vehicleInfos;

    public List<DeliveryAddress> getDeliveryAddresses() {
        return deliveryAddresses;
    }

    public void setDeliveryAddresses(List<DeliveryAddress> deliveryAddresses) {
        this.deliveryAddresses = deliveryAddresses;
    }

    public List<VehicleInfo> getVehicleInfos() {
        return vehicleInfos;
    }

    public void setVehicleInfos(List<VehicleInfo> vehicleInfos) {
        this.vehicleInfos = vehicleInfos;
    }

    public String serialize() {
        return "";
    }

    @Override
    public void deserialize(JSONObject jsonObject) {
        // Addresses are parsed before vehicles in one try block, so an element that is not an
        // object throws from getJSONObject, is logged, and leaves that list and every later one
        // unset; a null jsonObject is logged the same way.
        try {
            if (jsonObject.has("deliveryAddresses")) {
                List<DeliveryAddress> deliveryAddresses = new ArrayList<>();
                JSONArray jsonArray = jsonObject.optJSONArray("deliveryAddresses");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject deliveryAddressJson = jsonArray.getJSONObject(i);
                        DeliveryAddress deliveryAddress = new DeliveryAddress();
                        deliveryAddress.deserialize(deliveryAddressJson);
                        deliveryAddresses.add(deliveryAddress);
                    }
                }
                setDeliveryAddresses(deliveryAddresses);
            }
            if(jsonObject.has("vehicleInfos")){
                List<VehicleInfo> vehicleInfos = new ArrayList<>();
                JSONArray jsonArray = jsonObject.optJSONArray("vehicleInfos");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject vehicleInfoJson = jsonArray.getJSONObject(i);
                        VehicleInfo vehicleInfo = new VehicleInfo();
                        vehicleInfo.deserialize(vehicleInfoJson);
                        vehicleInfos.add(vehicleInfo);
                    }
                }
                setVehicleInfos(vehicleInfos);
            }
        } catch (Exception ex) {
            CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), ex);
        }
    }
}
