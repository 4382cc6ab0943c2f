/*
 * Groups three theme name strings, each equal to its field's name.
 */
package com.dravoro.mobilesdk.models.account;

public class Theme {
    public static String restaurant = "restaurant";
    public static String retail = "retail";
    public static String simple = "simple";
}
