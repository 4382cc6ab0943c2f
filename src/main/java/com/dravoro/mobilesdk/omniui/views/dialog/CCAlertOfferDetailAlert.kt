/*
 * Fills an offer-detail dialog in onCreate with the offer's name, an expiry label, an image or
 * grey placeholder and a QR bitmap. It also has optional rows for minimum order, valid hours,
 * valid days and uses-left icons. Each optional row is hidden first and made visible only when the
 * offer's extras hold data for it. The close icon passes this dialog to the positive action's
 * listener.
 */
package com.dravoro.mobilesdk.omniui.views.dialog

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog

import com.dravoro.mobilesdk.R
import com.dravoro.mobilesdk.models.offers.Offer
import com.dravoro.mobilesdk.omniui.utils.CurrencyUtils
import com.dravoro.mobilesdk.omniui.utils.DateTimeUtil
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView
import com.dravoro.mobilesdk.omniui.views.utils.ImageUtils
import com.dravoro.mobilesdk.utilities.CCUtils

internal class CCAlertOfferDetailAlert(
    context: Context,
    private val expireDate: String,
    private val storeLogo: String?,
    private val qrImage: Bitmap,
    private val offer: Offer,
    private val positive: CCDialogAction,
) :
    AlertDialog(context) {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_cc_offer_detail_alert_dialog)
        findViewById<CCTextView>(R.id.tvName).text = offer.name
        findViewById<CCTextView>(R.id.tvCancelledSubscriptionStatus).text = "Expires On: "
        if(!CCUtils.isStringEmpty(expireDate)){
            findViewById<CCTextView>(R.id.tvExpireDate).text = expireDate
        }

        if(!CCUtils.isStringEmpty(offer.imageUrl)){
            ImageUtils.loadImage(context, offer.imageUrl, findViewById(R.id.imageView))
        } else {
            // If there is no image URL, the image view gets a flat grey (204, 204, 204) background
            // as a placeholder.
            findViewById<ImageView>(R.id.imageView).setBackgroundColor(Color.rgb(204, 204, 204))
        }

        findViewById<LinearLayout>(R.id.llMinOrder).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llGraphics).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llProgressView).visibility = View.GONE

        findViewById<LinearLayout>(R.id.llTime).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llDOW).visibility = View.GONE

        findViewById<CCTextView>(R.id.tvAmountRemaining).visibility = View.GONE

        if(offer.extras.minOrder > 0){
            findViewById<LinearLayout>(R.id.llMinOrder).visibility = View.VISIBLE
            // minOrder is treated as cents: its string form goes to convertCentsToDollar, and a
            // literal dollar sign is put in front of the result.
            findViewById<CCTextView>(R.id.tvMinOrder).text = "${'$'}${CurrencyUtils.convertCentsToDollar(offer.extras.minOrder.toString())}"
        } else {
            findViewById<LinearLayout>(R.id.llMinOrder).visibility = View.GONE
        }

        // Both times must be non-empty; otherwise the hours row stays hidden.
        if(!CCUtils.isStringEmpty(offer.extras.timeValidFrom) && !CCUtils.isStringEmpty(offer.extras.timeValidTo)){
            findViewById<LinearLayout>(R.id.llTime).visibility = View.VISIBLE
            findViewById<CCTextView>(R.id.tvTime).text = "${DateTimeUtil.convert24hrToAmPm(offer.extras.timeValidFrom)} - ${DateTimeUtil.convert24hrToAmPm(offer.extras.timeValidTo)}"
        } else {
            findViewById<LinearLayout>(R.id.llTime).visibility = View.GONE
        }

        if(offer.extras.daysOfWeek.isNotEmpty()){
            findViewById<LinearLayout>(R.id.llDOW).visibility = View.VISIBLE
            // Each day gets its first letter uppercased and ", " added after it, and setLength
            // then cuts the last separator, so ["monday", "friday"] becomes "Monday, Friday". The
            // isNotEmpty check makes sure there is a separator to cut.
            val sb = StringBuilder()
            offer.extras.daysOfWeek.forEach {
                sb.append(it.capitalize()).append(", ")

            }
            sb.setLength(sb.length-2)
            findViewById<CCTextView>(R.id.tvDOW).text = sb.toString()
        } else {
            findViewById<LinearLayout>(R.id.llDOW).visibility = View.GONE
        }

        findViewById<ImageView>(R.id.imgQRCode).setImageBitmap(qrImage)
        // Only the Prepaid type shows the graphics row and its Uses Left title.
        if(offer.offerType == "Prepaid"){
            findViewById<LinearLayout>(R.id.llGraphics).visibility = View.VISIBLE
            findViewById<CCTextView>(R.id.tvGraphicsTitle).text = "Uses Left:"
        }

        // width: 80 , height: 80
        val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(80, 80)
        // set margin
        params.setMargins(20, 0, 0, 0)
        // One icon is added per allowed use, whatever the offer type, and a usesAllowed of zero or
        // less gives an empty range and no icons. All icons share one 80 by 80 pixel LayoutParams
        // with a 20-pixel left margin, and each icon uses its loop index as its view id.
        for(i in 1 .. offer.extras.usesAllowed){
            // creating a new ImageView
            val imageView = ImageView(context)
            // set id for each ImageView
            imageView.id = i
            // images are added from the drawable folder
            imageView.setBackgroundResource(R.drawable.shopping)
            // setting the width and height of the layout parameter to the ImageView
            imageView.layoutParams = params
            findViewById<LinearLayout>(R.id.llUsesLeftIcons).addView(imageView)
        }
        // The dialog is not dismissed here; the listener receives it, and if the listener is null
        // the tap does nothing.
        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            positive.listener?.invoke(this)
        }

    }
}
