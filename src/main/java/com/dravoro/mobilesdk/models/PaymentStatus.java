/*
 * Holds the two payment status strings, NotPaid and Paid, as public static fields.
 */
package com.dravoro.mobilesdk.models;

public class PaymentStatus {
    public static String notPaid = "NotPaid";
    public static String paid = "Paid";
}
