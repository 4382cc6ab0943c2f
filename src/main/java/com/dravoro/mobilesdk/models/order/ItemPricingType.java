/*
 * String constants for item pricing modes, compared by Order.convertToSingleQuantityItems.
 */
package com.dravoro.mobilesdk.models.order;

public class ItemPricingType {

    public static final String unit = "per_unit";
    public static final String fixed = "fixed";
}
