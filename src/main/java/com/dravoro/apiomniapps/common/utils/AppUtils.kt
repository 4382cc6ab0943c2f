package com.dravoro.apiomniapps.common.utils

import com.dravoro.mobilesdk.utilities.CCUtils
import java.util.regex.Pattern

object AppUtils {

    // Reports the exception to the server's client log
    fun logClientException(message: String, e: Exception) {
        CCUtils.logClientException(null, message, e)
    }

    // Turns a YouTube share / watch link into the embeddable player link
    fun getEmbeddedVideoLink(url: String): String {
        val ytregex = "http(?:s)?:\\/\\/(?:m.)?(?:www\\.)?youtu(?:\\.be\\/|be\\.com\\/(?:watch\\?(?:feature=youtu.be\\&)?v=|v\\/|embed\\/|user\\/(?:[\\w#]+\\/)+))([^&#?\\n]+)"
        val matcher = Pattern.compile(ytregex).matcher(url)
        // A link that does not match comes back unchanged.
        return if (matcher.find()) "https://www.youtube.com/embed/${matcher.group(1)}" else url
    }

    // first: whole years, second: the months left over
    fun convertMonthsToYears(months: Int): Pair<Int, Int> {
        // 27 gives (2, 3). A negative count gives negative parts: -14 gives (-1, -2).
        return Pair(months / 12, months % 12)
    }
}
