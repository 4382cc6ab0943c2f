/*
 * Shows a promotion dialog with an image or grey placeholder, a title and an optional description.
 * The action button and the close icon both call the same positive listener with this dialog, so
 * the listener cannot tell which one was tapped.
 */
package com.dravoro.mobilesdk.omniui.views.dialog

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog

import com.dravoro.mobilesdk.R
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView
import com.dravoro.mobilesdk.omniui.views.utils.ImageUtils
import com.dravoro.mobilesdk.utilities.CCUtils

internal class CCAlertPromotionAlert(
    context: Context,
    private val imageUrl: String,
    private val storeLogo: String?,
    private val title: String,
    private val description: String,
    private val positive: CCDialogAction
) :
    AlertDialog(context) {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_cc_promotion_alert_dialog)

        // An empty imageUrl gives a grey (204, 204, 204) background instead of a loaded image.
        if(!CCUtils.isStringEmpty(imageUrl)){
            ImageUtils.loadImage(context, imageUrl, findViewById(R.id.imageView))
        } else {
            findViewById<ImageView>(R.id.imageView).setBackgroundColor(Color.rgb(204, 204, 204))
        }

        findViewById<CCTextView>(R.id.tvName).text = title

        // An empty description leaves the layout's own text in place.
        if(!CCUtils.isStringEmpty(description)){
            findViewById<CCTextView>(R.id.tvDescription).text = description
        }

        //btnCancelSubscription

        findViewById<CCButton>(R.id.btnCancelSubscription).setOnClickListener {
            positive.listener?.invoke(this)
        }

        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            positive.listener?.invoke(this)
        }


    }
}
