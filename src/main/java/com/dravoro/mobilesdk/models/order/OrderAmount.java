/*
 * Holds the money breakdown of an order as long amounts and derives subtotal, net total, total,
 * order total and remaining balance from them. getTotal adds tax, tip and the external service
 * charge to the subtotal less order discounts. getOrderTotal takes the tip back out, and
 * getRemaining then subtracts the amount paid. The display methods pass these values as strings to
 * CurrencyUtils.convertCentsToDollar.
 */
package com.dravoro.mobilesdk.models.order;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.CurrencyUtils;
import com.dravoro.mobilesdk.utilities.JSONUtil;

import org.json.JSONObject;

public class  OrderAmount  extends ModelBase {

    private long lineItemTotal;
    private long lineDiscounts;
    private long orderDiscounts;
    private long amountPaid;
    private long taxTotal;
    private long tip;
    private long externalServiceCharge;

    public long getLineItemTotal() {
        return lineItemTotal;
    }

    public void setLineItemTotal(long lineItemTotal) {
        this.lineItemTotal = lineItemTotal;
    }

    public long getLineDiscounts() {
        return lineDiscounts;
    }

    public void setLineDiscounts(long lineDiscounts) {
        this.lineDiscounts = lineDiscounts;
    }

    public long getOrderDiscounts() {
        return orderDiscounts;
    }

    public void setOrderDiscounts(long orderDiscounts) {
        this.orderDiscounts = orderDiscounts;
    }

    public long getTaxTotal() {
        return taxTotal;
    }

    public void setTaxTotal(long taxTotal) {
        this.taxTotal = taxTotal;
    }

    public String displayTax () {
        return CurrencyUtils.convertCentsToDollar(String.valueOf(taxTotal));
    }

    public long getTip(){ return tip; }
    public void setTip( long tip){ this.tip = tip; }

    /**
     * Built on getOrderTotal, so the tip is not counted in what remains: with total 1160, tip 200
     * and amountPaid 500, remaining is 960 - 500 = 460.
     */
    public long getRemaining() {
        return this.getOrderTotal() - getAmountPaid();
    }

    /**
     * Uses line-level figures only: lineItemTotal 1000 minus lineDiscounts 100 gives 900.
     */
    public long getSubTotal() {
        return (lineItemTotal - lineDiscounts);
    }

    public String displaySubtotal() {
        return CurrencyUtils.convertCentsToDollar(String.valueOf(this.getSubTotal()));
    }

    /**
     * Subtracts order discounts but adds neither tax nor service charge: 900 - 50 = 850.
     */
    public long getNetTotal() {
        return this.getSubTotal() - orderDiscounts;
    }
    public long getOrderTotal() {
        return this.getTotal() - this.getTip() ;
    }
    public long getTotal() {
        // Example: subtotal 900, service charge 30, order discounts 50, tax 80 and tip 200 give
        // 900 + 30 - 50 + 80 + 200 = 1160.
        return (this.getSubTotal() + externalServiceCharge - this.getOrderDiscounts()) + taxTotal + tip;
    }
    public String displayTotal(){
        return CurrencyUtils.convertCentsToDollar(String.valueOf(getTotal()));
    }

    public long getAmountPaid() {
        return amountPaid;
    }
    public void setAmountPaid(long amountPaid) {
        this.amountPaid = amountPaid;
    }

    public long getExternalServiceCharge() {
        return externalServiceCharge;
    }
    public void setExternalServiceCharge(long externalServiceCharge) {
        this.externalServiceCharge = externalServiceCharge;
    }

    @Override
    public String serialize() {
        return JSONUtil.serialize(this);
    }

    public JSONObject serializeToJSONObject() {
        try {
            JSONObject json = new JSONObject();
            json.put("lineItemTotal", this.lineItemTotal);
            json.put("lineDiscounts", this.lineDiscounts);
            json.put("orderDiscounts", this.orderDiscounts);
            json.put("taxTotal", this.taxTotal);
            json.put("tip",this.tip);
            // remaining is written as a derived value; deserialize does not read it back, because
            // getRemaining recomputes it from the stored fields.
            json.put("remaining", this.getRemaining());
            json.put("amountPaid", this.amountPaid);
            json.put("externalServiceCharge", this.externalServiceCharge);
            return json;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void deserialize(JSONObject json) {
        // Each amount is read as an int, defaulting to 0 when missing, and then widened to long by
        // its setter.
        this.setLineItemTotal(json.optInt("lineItemTotal", 0));
        this.setLineDiscounts(json.optInt("lineDiscounts", 0));
        this.setOrderDiscounts(json.optInt("orderDiscounts", 0));
        this.setTaxTotal(json.optInt("taxTotal", 0));
        this.setTip(json.optInt("tip",0));
        this.setAmountPaid(json.optInt("amountPaid", 0));
        this.setExternalServiceCharge(json.optInt("externalServiceCharge", 0));
    }
}
