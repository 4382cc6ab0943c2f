/*
 * Holds the two push notification type strings as public static fields.
 */
package com.dravoro.mobilesdk.models;

public class PushNotificationType {
	public static String promotional = "promotional";
	public static String informational = "informational";
}
