package com.dravoro.apiomniapps.common.utils

import android.content.Context
import android.widget.ImageView

object ImageUtils {

    // Loads the image at url into imageView in the background (the SDK's loader)
    fun loadImage(context: Context, url: String?, imageView: ImageView) {
        // Forwards to the SDK's ImageUtils; a null url is passed on unchanged.
        com.dravoro.mobilesdk.omniui.views.utils.ImageUtils.loadImage(context, url, imageView)
    }
}
