/*
 * Formats and parses dates with a caller-given pattern in the default locale. Each call builds a
 * new SimpleDateFormat, and text that cannot be parsed throws ParseException.
 */
package com.dravoro.apiomniapps.common.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtil {

    fun formatted(date: Date, pattern: String): String {
        return SimpleDateFormat(pattern, Locale.getDefault()).format(date)
    }

    fun getDateFromString(date: String, pattern: String): Date {
        return SimpleDateFormat(pattern, Locale.getDefault()).parse(date)!!
    }
}
