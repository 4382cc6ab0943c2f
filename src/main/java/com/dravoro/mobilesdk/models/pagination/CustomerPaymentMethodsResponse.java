/*
 * Reads one page of a customer's saved payment methods. After the base pagination class reads its
 * fields from the same object, each "data" entry is turned into a PaymentMethod and appended. The
 * empty serialize means the response is never written back.
 */
package com.dravoro.mobilesdk.models.pagination;

import com.dravoro.mobilesdk.models.payments.PaymentMethod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerPaymentMethodsResponse extends CCPaginationResponse {
    private List<PaymentMethod> data = new ArrayList<>();

    public List<PaymentMethod> getData() {
        return data;
    }

    public void setData(List<PaymentMethod> data) {
        this.data = data;
    }

    @Override
    public String serialize() {
        return "";
    }

    @Override
    public void deserialize(JSONObject object) {
        super.deserialize(object);
        JSONArray paymentMethodArrayJson = object.optJSONArray("data");
        if (paymentMethodArrayJson != null) {
            for (int i = 0; i < paymentMethodArrayJson.length(); i++) {
                // optJSONObject yields null for an entry that is not an object, and that null is
                // still handed to PaymentMethod.deserialize and the result added.
                JSONObject paymentMethodJson = paymentMethodArrayJson.optJSONObject(i);
                PaymentMethod paymentMethod = new PaymentMethod();
                paymentMethod.deserialize(paymentMethodJson);
                this.data.add(paymentMethod);
            }
        }
    }
}
