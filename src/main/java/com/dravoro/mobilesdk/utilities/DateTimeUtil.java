package com.dravoro.mobilesdk.utilities;

import org.joda.time.format.ISODateTimeFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtil {

    public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * 'Z' is a literal, so this pattern is only correct with a formatter set to UTC, as in
     * convertDateToUTC.
     */
    public static final String UTC_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    // parses a date written in the device time zone; null when the text does not match the format
    public static Date stringToDate(String dateString, String format) {
        if (CCUtils.isStringEmpty(dateString)) {
            return null;
        }
        try {
            // A new SimpleDateFormat per call, because the class is not thread-safe and these
            // static methods may run on any thread.
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
            // The default locale means month or day names in the text must be in the device
            // language. Parsing is lenient, so an out-of-range field rolls over instead of
            // failing.
            return dateFormat.parse(dateString);
        } catch (ParseException e) {
            return null;
        }
    }

    // formats a date in the device time zone
    public static String dateToString(Date date, String format) {
        if (date == null) {
            return null;
        }
        // The pattern must be valid; SimpleDateFormat throws IllegalArgumentException otherwise,
        // and that is not caught here.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        return dateFormat.format(date);
    }

    // date (without time) the way the server stores it, e.g. the date of birth
    public static String formatNativeDateToServer(Date date) {
        if (date == null) {
            return null;
        }
        // Locale.US keeps the digits ASCII on any device language. The day is taken in the device
        // time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
        return dateFormat.format(date);
    }

    // parses an ISO-8601 date/time sent by the server; values without an offset are taken as UTC
    public static Date getLocalDateFromUTC(String utcDate) {
        if (CCUtils.isStringEmpty(utcDate)) {
            return null;
        }
        try {
            // dateTimeParser accepts a date alone or a date with time. An offset written in the
            // text is honoured, and UTC is used only when none is given.
            return ISODateTimeFormat.dateTimeParser().withZoneUTC().parseDateTime(utcDate).toDate();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // parses a UTC date/time written in the given format
    public static Date getLocalDateFromUTC(String utcDate, String format) {
        if (CCUtils.isStringEmpty(utcDate)) {
            return null;
        }
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
            // Without this, the text would be read in the device time zone.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return dateFormat.parse(utcDate);
        } catch (ParseException e) {
            return null;
        }
    }

    // server date/time fields (offer start/end dates, availableTill)
    public static Date formatServerDateTime(String serverDate) {
        return getLocalDateFromUTC(serverDate);
    }

    public static String getCurrentUTCDate() {
        return convertDateToUTC(new Date(), UTC_DATE_TIME_FORMAT);
    }

    public static String convertDateToUTC(Date date, String format) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        // The UTC zone makes the 'Z' in UTC_DATE_TIME_FORMAT true.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }
}
