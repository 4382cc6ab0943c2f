/*
 * Converts a 24-hour clock time into 12-hour US text for display.
 */
package com.dravoro.mobilesdk.omniui.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtil {

    // "HH:mm" or "HH:mm:ss" -> "h:mm a"; null when the time cannot be read
    public static String convert24hrToAmPm(String time) {
        if (time == null || time.isEmpty()) {
            return null;
        }
        try {
            // The pattern is picked by length: "14:05" (5 chars) uses HH:mm and "14:05:30" uses
            // HH:mm:ss, and both give "2:05 PM".
            String pattern = time.length() > 5 ? "HH:mm:ss" : "HH:mm";
            Date date = new SimpleDateFormat(pattern, Locale.US).parse(time);
            return new SimpleDateFormat("h:mm a", Locale.US).format(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
