package com.dravoro.mobilesdk.models.order;

import com.dravoro.mobilesdk.models.account.OrderSettings;
import com.dravoro.mobilesdk.utilities.CCUtils;

public class OrderTypes {

    public static final String DINE_IN = "dineIn";
    public static final String TAKE_OUT = "takeOut";
    public static final String DELIVERY = "delivery";
    public static final String CURB_SIDE = "curbSide";

    /**
     * @param setup the order settings of the store (may be null)
     * @param type  one of dineIn, takeOut, delivery, curbSide
     * @return the store's label for the order type when it has one, else the default title
     */
    public static String getDisplayTitle(OrderSettings setup, String type) {
        String label = null;
        // An unknown type comes back unchanged as its own title.
        String defaultTitle = type;

        if (DINE_IN.equals(type)) {
            defaultTitle = "Dine In";
            if (setup != null) label = setup.getDineInLabel();
        } else if (TAKE_OUT.equals(type)) {
            defaultTitle = "Take Out";
            if (setup != null) label = setup.getTakeOutLabel();
        } else if (DELIVERY.equals(type)) {
            defaultTitle = "Delivery";
            if (setup != null) label = setup.getDeliveryLabel();
        } else if (CURB_SIDE.equals(type)) {
            // Curbside has no store label, so it is always "Curbside".
            defaultTitle = "Curbside";
        }

        // A null or empty store label falls back to the default title.
        if (!CCUtils.isStringEmpty(label)) {
            return label;
        }
        return defaultTitle;
    }
}
