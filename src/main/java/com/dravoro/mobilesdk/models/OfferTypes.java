/*
 * String constants naming offer kinds; the class is abstract, so it cannot be instantiated
 * directly.
 */
package com.dravoro.mobilesdk.models;

public abstract class OfferTypes {
	public static final String STORE_CREDIT = "Storecredit";
	public static final String CLUB_CARD = "Clubcard";
	public static final String PUNCH_CARD = "Punchcard";
	public static final String OFFER = "Offer";
	public static final String REWARD = "Reward";
	public static final String PREPAID = "Prepaid";
}
