package com.dravoro.apiomniapps.common.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

object IntentUtils {

    // Shows the location in a maps app, with a marker on it
    fun openMaps(context: Context, latitude: Double, longitude: Double) {
        // The q= part repeats the point so that maps apps put a marker there.
        val uri = Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude")
        // This throws ActivityNotFoundException if no app handles geo: links.
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    // Opens the dialer with the number filled in
    fun initiateCall(context: Context, phone: String) {
        // ACTION_DIAL only fills in the dialer, so the app needs no call permission.
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
    }
}
