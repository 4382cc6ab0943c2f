/*
 * Shows a bottom sheet in one of two modes, chosen by whether an Offer was given. Without an offer
 * it shows a name, an optional description, an optional points line and an image from imageUrl.
 * With an offer (third constructor) it shows the offer name, expiry date, a QR bitmap and the
 * offer's extra rules, hiding each rule row that lacks data. Everything is applied in onCreate,
 * and fields a constructor did not set stay null.
 */
package com.dravoro.mobilesdk.omniui.views.dialog

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.dravoro.mobilesdk.R
import com.dravoro.mobilesdk.models.offers.Offer
import com.dravoro.mobilesdk.omniui.utils.CurrencyUtils
import com.dravoro.mobilesdk.omniui.utils.DateTimeUtil
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView
import com.dravoro.mobilesdk.omniui.views.utils.ImageUtils
import com.dravoro.mobilesdk.utilities.CCUtils
import com.google.android.material.bottomsheet.BottomSheetDialog

class CCBottomSheetDialog(context: Context): BottomSheetDialog(context) {
    private var imageUrl: String? = null
    private var points: String? = null
    private var title: String? = null
    private var description: String? = null
    private var expireDate: String ?= null
    private var qrImage : Bitmap? = null
    private var offer: Offer? = null

    constructor(context: Context, imageUrl: String, title: String, description: String): this(context) {
        this.imageUrl = imageUrl
        this.title = title
        this.description = description
    }

    constructor(context: Context, imageUrl : String, title: String, description: String, points: String) : this(context) {
        this.imageUrl = imageUrl
        this.title = title
        this.description = description
        this.points = points
    }

    constructor(context: Context, expireDate: String, qrImage: Bitmap, offer: Offer) : this(context) {
        this.expireDate = expireDate
        this.qrImage = qrImage
        this.offer = offer
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bottom_sheet_wallet)

        // A null or empty description hides the view. Otherwise it is shown only if
        // CCUtils.isStringEmpty also reports it non-empty, and it keeps its layout visibility if
        // not.
        if(description.isNullOrEmpty()) {
            findViewById<CCTextView>(R.id.tvDescription).visibility = View.GONE
        } else if (!CCUtils.isStringEmpty(description)) {
            findViewById<CCTextView>(R.id.tvDescription).visibility = View.VISIBLE
            findViewById<CCTextView>(R.id.tvDescription).text = description
        }

        if(points.isNullOrEmpty()) {
            findViewById<LinearLayout>(R.id.llPoints).visibility = View.GONE
        } else if (!CCUtils.isStringEmpty(points)) {
            findViewById<LinearLayout>(R.id.llPoints).visibility = View.VISIBLE
            // Points are shown as text with a suffix, so "120" becomes "120 Points".
            findViewById<CCTextView>(R.id.tvPoints).text = points + " Points"
        }

        // The offer's name wins over title. The third constructor never sets title, so offer mode
        // relies on this.
        if(offer != null) {
            findViewById<CCTextView>(R.id.tvName).text = offer!!.name
        } else {
            findViewById<CCTextView>(R.id.tvName).text = title
        }

        if(offer != null) {
            findViewById<LinearLayout>(R.id.llOfferView).visibility = View.VISIBLE
            findViewById<CCTextView>(R.id.tvCancelledSubscriptionStatus).text = "Expires On: "
            if(!CCUtils.isStringEmpty(expireDate)) {
                findViewById<CCTextView>(R.id.tvExpireDate).text = expireDate
            }

            // Offer mode loads the offer's own image, not imageUrl. With no URL, the image view
            // gets a solid background colour instead.
            if(!CCUtils.isStringEmpty(offer!!.imageUrl)) {
                context?.let { context ->  ImageUtils.loadImage(context, offer!!.imageUrl, findViewById<ImageView>(R.id.imageView)) }
            } else {
                findViewById<ImageView>(R.id.imageView).setBackgroundColor(Color.rgb(204, 204, 204))
            }

            // Rows start hidden, and the checks below re-show min order, time, days and graphics
            // only when the offer has data for them.
            findViewById<LinearLayout>(R.id.llMinOrder).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llGraphics).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llProgressView).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llTime).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llDOW).visibility = View.GONE
            findViewById<CCTextView>(R.id.tvAmountRemaining).visibility = View.GONE

            // A minimum order of zero or less keeps the row hidden. A positive value goes through
            // CurrencyUtils.convertCentsToDollar and is prefixed with a dollar sign.
            if(offer!!.extras.minOrder > 0) {
                findViewById<LinearLayout>(R.id.llMinOrder).visibility = View.VISIBLE
                findViewById<CCTextView>(R.id.tvMinOrder).text = "$" + CurrencyUtils.convertCentsToDollar(offer!!.extras.minOrder.toString())
            } else {
                findViewById<LinearLayout>(R.id.llMinOrder).visibility = View.GONE
            }

            // The time window needs both ends. If either is empty the row stays hidden; otherwise
            // each end goes through DateTimeUtil.convert24hrToAmPm and they are joined with a
            // dash.
            if(CCUtils.isStringEmpty(offer!!.extras.timeValidFrom) || CCUtils.isStringEmpty(offer!!.extras.timeValidTo)) {
                findViewById<LinearLayout>(R.id.llTime).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.llTime).visibility = View.VISIBLE
                findViewById<CCTextView>(R.id.tvTime).text = DateTimeUtil.convert24hrToAmPm(offer!!.extras.timeValidFrom).toString() + " - " + DateTimeUtil.convert24hrToAmPm(offer!!.extras.timeValidTo)
            }

            if(offer!!.extras.daysOfWeek.isEmpty()) {
                findViewById<LinearLayout>(R.id.llDOW).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.llDOW).visibility = View.VISIBLE
                val commaSeparatedString = StringBuilder()

                for (element in offer!!.extras.daysOfWeek) {
                    commaSeparatedString.append(element.capitalize())
                    commaSeparatedString.append(", ")
                }
                // Drops the trailing ", ". The list is non-empty in this branch, so the builder
                // holds at least two characters. For ["mon", "fri"] the result is "Mon, Fri".
                commaSeparatedString.setLength(commaSeparatedString.length - 2)

                findViewById<CCTextView>(R.id.tvDOW).text = commaSeparatedString.toString()
            }

            findViewById<ImageView>(R.id.imgQRCode).setImageBitmap(qrImage)

            // Only the exact string Prepaid shows the uses-left graphics row.
            if(offer!!.offerType == "Prepaid") {
                findViewById<LinearLayout>(R.id.llGraphics).visibility = View.VISIBLE
                findViewById<CCTextView>(R.id.tvGraphicsTitle).text = "Uses Left:"
            }

            // LayoutParams takes pixels, so each icon is 80 by 80 px with a 20 px left margin, and
            // one params object is shared by every icon.
            val layoutParams = LinearLayout.LayoutParams(80, 80)
            layoutParams.setMargins(20, 0, 0, 0)
            val usesAllowed: Int=offer!!.extras.usesAllowed

            // Adds one icon per allowed use. Zero or a negative count adds none, and icon ids run
            // from 1 to usesAllowed.
            for(i in 1..usesAllowed) {
                var img = ImageView(context)
                img.id =i
                img.setBackgroundResource(R.drawable.shopping)
                img.setLayoutParams(layoutParams)
                findViewById<LinearLayout>(R.id.llUsesLeftIcons).addView(img)
            }
        } else {
            // Non-offer mode loads imageUrl, falling back to a solid background colour when it is
            // empty.
            findViewById<LinearLayout>(R.id.llOfferView).visibility = View.GONE
            if(!CCUtils.isStringEmpty(imageUrl)) {
                ImageUtils.loadImage(context, imageUrl, findViewById<ImageView>(R.id.imageView))
            } else {
                findViewById<ImageView>(R.id.imageView).setBackgroundColor(Color.rgb(204, 204, 204))
            }
        }
    }
}
