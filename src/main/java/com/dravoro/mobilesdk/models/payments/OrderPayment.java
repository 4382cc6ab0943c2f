/*
 * Models one payment on an order: its amounts, the payment method used, the requested action and
 * the resulting status. It converts to and from JSON by hand. serializeToJSONObject leaves out
 * empty strings and a null payment method, while deserialize turns missing keys into empty strings
 * or zero. A nested payment method goes through PaymentMethod's own JSON methods. The inner Action
 * and Status classes hold the string values expected in the action and status fields.
 */
package com.dravoro.mobilesdk.models.payments;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.CCUtils;
import com.dravoro.mobilesdk.utilities.CurrencyUtils;
import com.dravoro.mobilesdk.utilities.JSONUtil;

import org.json.JSONObject;

public class OrderPayment extends ModelBase {
    private String id;
    private String parentId;
    private long orderAmount;
    private long tipAmount;
    private long amountPaid;
    private PaymentMethod paymentMethod;
    /**
     * New payments default to AUTHORIZE, but deserialize overwrites this with "" when the JSON has
     * no "action" key.
     */
    private String action = Action.AUTHORIZE;
    private String status;
    private int paymentTxnStatus;
    private String processorResponse;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public long getOrderAmount() { return orderAmount; }

    public void setOrderAmount(long orderAmount) { this.orderAmount = orderAmount; }

    public long getTipAmount() { return tipAmount; }

    public void setTipAmount(long tipAmount) { this.tipAmount = tipAmount; }

    public long getAmountPaid() {
        return amountPaid;
    }

    public void setAmountPaid(long amountPaid) {
        this.amountPaid = amountPaid;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getPaymentTxnStatus() {
        return paymentTxnStatus;
    }

    public void setPaymentTxnStatus(int paymentTxnStatus) {
        this.paymentTxnStatus = paymentTxnStatus;
    }

    public String getProcessorResponse() {
        return processorResponse;
    }

    public void setProcessorResponse(String processorResponse) {
        this.processorResponse = processorResponse;
    }

    /**
     * Passes amountPaid as a decimal string to CurrencyUtils.convertCentsToDollar; orderAmount and
     * tipAmount are not included.
     */
    public String displayAmount(){
        return CurrencyUtils.convertCentsToDollar(String.valueOf(this.amountPaid));
    }
    
    @Override
    public String serialize() {
        return JSONUtil.serialize(this);
    }

    public JSONObject serializeToJSONObject() {
        try {
            JSONObject json = new JSONObject();
            if (!CCUtils.isStringEmpty(this.id)) {
                json.put("id", this.id);
            }

            if (!CCUtils.isStringEmpty(this.parentId)) {
                json.put("parentId", this.parentId);
            }

            // The three amounts and paymentTxnStatus are always written, even when zero, while
            // string fields are written only when non-empty.
            json.put("orderAmount", this.orderAmount);

            json.put("tipAmount", this.tipAmount);

            json.put("amountPaid", this.amountPaid);

            if (this.paymentMethod != null) {
                json.put("paymentMethod", paymentMethod.serializeToJSONObject());
            }

            // An action read back as "" is left out here, so a deserialized payment with no action
            // serializes with no "action" key rather than AUTHORIZE.
            if (!CCUtils.isStringEmpty(this.action)) {
                json.put("action", this.action);
            }

            if (!CCUtils.isStringEmpty(this.status)) {
                json.put("status", this.status);
            }

            json.put("paymentTxnStatus", this.paymentTxnStatus);

            if (!CCUtils.isStringEmpty(this.processorResponse)) {
                json.put("processorResponse", this.processorResponse);
            }
            return json;
        } catch (Exception exception) {
            // Any JSON failure is logged and null is returned, so callers must check the result
            // before using it.
            CCUtils.logClientException(null, "Deserialization Error in -> " + this.getClass().getSimpleName(), exception);
            exception.printStackTrace();
            return null;
        }
    }

    @Override
    public void deserialize(JSONObject json) {
        try {
            this.setId(json.optString("id", ""));
            this.setParentId(json.optString("parentId", ""));
            // Amounts are read with optInt and widened to long; missing values become 0.
            this.setOrderAmount(json.optInt("orderAmount",0));
            this.setTipAmount(json.optInt("tipAmount",0));
            this.setAmountPaid(json.optInt("amountPaid", 0));
            // getJSONObject throws if "paymentMethod" is not an object. The catch below then stops
            // parsing, so action, status, paymentTxnStatus and processorResponse keep their
            // earlier values.
            if (json.has("paymentMethod")) {
                JSONObject paymentMethodJSON =json.getJSONObject("paymentMethod");
                  PaymentMethod paymentMethod = new PaymentMethod();
                    paymentMethod.deserialize(paymentMethodJSON);
                    this.setPaymentMethod(paymentMethod);
            }
            this.setAction(json.optString("action", ""));
            this.setStatus(json.optString("status", ""));
            this.setPaymentTxnStatus(json.optInt("paymentTxnStatus", 0));
            this.setProcessorResponse(json.optString("processorResponse", ""));
        } catch (Exception exception) {
            CCUtils.logClientException(null, "Deserialization Error in -> " + this.getClass().getSimpleName(), exception);
        }
    }

    /**
     * Constants only: the class is abstract, and action is stored as a plain string, so any value
     * can still be set.
     */
    public abstract class Action {
        public static final String AUTHORIZE = "AUTHORIZE";
        public static final String SALE = "SALE";
        public static final String SETTLE = "SETTLE";
        public static final String VOID = "VOID";
        public static final String REFUND = "REFUND";
    }

    /**
     * Status values for the status field. deserialize stores whatever string the server sends
     * without checking it against this list.
     */
    public abstract class Status {
        public static final String AUTHORIZED = "AUTHORIZED";
        public static final String SETTLED  = "SETTLED";
        public static final String VOIDED = "VOIDED";
        public static final String REFUNDED = "REFUNDED";
    }
}
