/*
 * String constants for the offer type values; Offer.displayUsageInfo matches its offerType against
 * the prepaid value in a switch.
 */
package com.dravoro.mobilesdk.models.offers;

public class IssuedOfferTypes {
    // Offer types in issued offer
    public final static String offer = "Offer";
    public final static String reward = "Reward";
    public final static String prepaid = "Prepaid";
    public final static String clubCard = "Clubcard";
    public final static String storeCredit = "Storecredit";
    public final static String punchCard = "Punchcard";
}
