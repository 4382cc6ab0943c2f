/*
 * Holds the receipt details kept in SaleHistory's extras string (points applied, order extras and
 * a ready time), read from JSON by deserialize.
 */
package com.dravoro.mobilesdk.models.history;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.models.order.OrderExtras;

import org.json.JSONObject;

public class SalesReceiptData extends ModelBase {

     PointsApplied pointsApplied;
     OrderExtras orderExtras;
     String orderReadyTime;


    public PointsApplied getPointsApplied() {
        return pointsApplied;
    }

    public void setPointsApplied(PointsApplied pointsApplied) {
        this.pointsApplied = pointsApplied;
    }

    public OrderExtras getOrderExtras() {
        return orderExtras;
    }

    public void setOrderExtras(OrderExtras orderExtras) {
        this.orderExtras = orderExtras;
    }

    public String getOrderReadyTime() {
        return orderReadyTime;
    }

    public void setOrderReadyTime(String orderReadyTime) {
        this.orderReadyTime = orderReadyTime;
    }

    @Override
    public String serialize() {
        return null;
    }

    @Override
    public void deserialize(JSONObject jsonObject) {

        // Nested objects are built only when their key exists; a key whose value is not an object
        // passes null to the child's deserialize, and for PointsApplied that is caught and logged,
        // leaving its counts at 0 and its list null. There is no try block here, so exceptions
        // from OrderExtras reach the caller, which getExtra catches.
        if(jsonObject.has("orderExtras")){
            OrderExtras orderExtras = new OrderExtras();
            orderExtras.deserialize(jsonObject.optJSONObject("orderExtras"));
            setOrderExtras(orderExtras);
        }
        if(jsonObject.has("pointsApplied")){
            PointsApplied pointsApplied = new PointsApplied();
            pointsApplied.deserialize(jsonObject.optJSONObject("pointsApplied"));
            setPointsApplied(pointsApplied);
        }

        setOrderReadyTime(jsonObject.optString("orderReadyTime",""));
    }
}
