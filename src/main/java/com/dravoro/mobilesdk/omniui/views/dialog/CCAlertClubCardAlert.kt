/*
 * Shows a club card offer in a dialog: its name, expiry text, image, subscription status and
 * conditions of use. It then shows either the amount saved so far or, for a capped offer, the
 * amount left with a progress bar, plus a QR image. Everything is set once in onCreate from the
 * constructor values. The cancel-subscription button calls the positive action's listener and the
 * close image calls the negative one, each with this dialog.
 */
package com.dravoro.mobilesdk.omniui.views.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import com.dravoro.mobilesdk.R
import com.dravoro.mobilesdk.models.offers.Offer
import com.dravoro.mobilesdk.omniui.utils.CurrencyUtils
import com.dravoro.mobilesdk.omniui.utils.DateTimeUtil
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView
import com.dravoro.mobilesdk.omniui.views.utils.ImageUtils
import com.dravoro.mobilesdk.utilities.CCUtils
import java.util.Locale
import kotlin.math.roundToInt

@SuppressLint("StaticFieldLeak", "NewApi")
class CCAlertClubCardAlert(
        context: Context,
        private val storeLogo: String?,
        private val expireDate: String,
        private val qrImage:Bitmap,
        private val clubCard: Offer,
        private val positive: CCDialogAction,
        private val negative: CCDialogAction
) : AlertDialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.layout_cc_club_card_alert_dialog)

        findViewById<CCTextView>(R.id.tvName).text = clubCard.name

        if (expireDate != null) {
            findViewById<CCTextView>(R.id.tvExpireDate).text = expireDate
        }

        // With no image URL, the image view gets a plain grey background instead.
        if (!CCUtils.isStringEmpty(clubCard.imageUrl)) {
            ImageUtils.loadImage(context, clubCard.imageUrl, findViewById(R.id.imageView))
        } else findViewById<ImageView>(R.id.imageView).setBackgroundColor(Color.rgb(204, 204, 204))

        // The order of the checks matters. A non-renewable card (renewable 0) hides the cancel
        // button whatever subscriptionCancelled holds. A renewable card that is already cancelled
        // (1) also hides it. Any other values show the button with the "Renew: " label.
        if (clubCard.renewable == 0) {
            findViewById<CCButton>(R.id.btnCancelSubscription).visibility = View.GONE
            findViewById<CCTextView>(R.id.tvCancelledSubscriptionStatus).text = "Expires On: "
        } else if (clubCard.subscriptionCancelled == 1) {
            findViewById<CCButton>(R.id.btnCancelSubscription).visibility = View.GONE
            findViewById<CCTextView>(R.id.tvCancelledSubscriptionStatus).text = "Expiry: "
        } else {
            findViewById<CCButton>(R.id.btnCancelSubscription).visibility = View.VISIBLE
            findViewById<CCTextView>(R.id.tvCancelledSubscriptionStatus).text = "Renew: "
        }

        // All optional sections start hidden, and each block below shows only the ones whose data
        // is present.
        findViewById<LinearLayout>(R.id.llViewSavings).visibility = View.GONE

        findViewById<LinearLayout>(R.id.llMinOrder).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llTime).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llDOW).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llViewAmountRemaining).visibility = View.GONE

        // minOrder is in cents; it is converted by CurrencyUtils, and then a dollar sign is put in
        // front.
        if (clubCard.extras.minOrder > 0) {
            findViewById<LinearLayout>(R.id.llMinOrder).visibility = View.VISIBLE
            val minOrderString = "$" + CurrencyUtils.convertCentsToDollar(clubCard.extras.minOrder.toString())
            findViewById<CCTextView>(R.id.tvMinOrder).text = minOrderString
        } else {
            findViewById<LinearLayout>(R.id.llMinOrder).visibility = View.GONE
        }

        // The time window shows only when both ends are present, and each end is converted from
        // 24-hour time to AM/PM.
        if (!CCUtils.isStringEmpty(clubCard.extras.timeValidFrom) && !CCUtils.isStringEmpty(clubCard.extras.timeValidTo)) {
            findViewById<LinearLayout>(R.id.llTime).visibility = View.VISIBLE
            findViewById<CCTextView>(R.id.tvTime).text =
                    (DateTimeUtil.convert24hrToAmPm(clubCard.extras.timeValidFrom).toString() + " - " + DateTimeUtil.convert24hrToAmPm(clubCard.extras.timeValidTo))
        } else {
            findViewById<LinearLayout>(R.id.llTime).visibility = View.GONE
        }

        if (clubCard.extras.daysOfWeek.isNotEmpty()) {
            findViewById<LinearLayout>(R.id.llDOW).visibility = View.VISIBLE
            val separator = ", "
            val dowToBeDisplayed = StringBuilder()
            // Each day is capitalized and followed by the separator, so ["mon", "fri"] first
            // builds "Mon, Fri, ".
            clubCard.extras.daysOfWeek.forEach {
                dowToBeDisplayed.append(it.capitalize()).append(separator)
            }
            // This branch runs only for a non-empty list, so there is always one trailing
            // separator to cut, leaving "Mon, Fri".
            dowToBeDisplayed.setLength(dowToBeDisplayed.length - separator.length)

            findViewById<CCTextView>(R.id.tvDOW).text = dowToBeDisplayed.toString()
        } else {
            findViewById<LinearLayout>(R.id.llDOW).visibility = View.GONE
        }

        // A positive maxLimit marks a capped offer, which shows the total, the remainder and the
        // progress; otherwise only the amount saved is shown.
        if (clubCard.extras.maxLimit > 0) {

            findViewById<LinearLayout>(R.id.llViewAmountRemaining).visibility = View.VISIBLE
            var totalAmount = "$" + CurrencyUtils.convertCentsToDollar(clubCard.extras.maxLimit.toString())
            findViewById<CCTextView>(R.id.tvTotalAmount).text = totalAmount

            // Round to two decimals; a fixed locale keeps the text parseable as a double
            var offerAvailableAmount = (clubCard.extras.maxLimit - clubCard.savings) / 100.0
            val offerAvailableAmountStr = String.format(Locale.US, "%.2f", offerAvailableAmount)
            offerAvailableAmount = offerAvailableAmountStr.toDouble()

            var availAmount = "$"
            // The Double's own string form is appended, so trailing zeros drop: 12.50 shows as
            // "$12.5 Remaining".
            availAmount += offerAvailableAmount
            availAmount += " Remaining"
            findViewById<CCTextView>(R.id.tvAmountRemaining).text = availAmount

            val limitInDollarsStr: String = String.format(Locale.US, "%.2f", (clubCard.extras.maxLimit / 100.0))
            val limitInDollars = limitInDollarsStr.toDouble()

            // The result is the share of the limit already used, in percent. For example, with
            // maxLimit 5000 and savings 1250, the remainder is 37.5 and the limit is 50.0, so
            // (37.5 - 50) / 50 * 100 = -25, which the next step makes 25.
            var perNum = ((offerAvailableAmount - (limitInDollars)) / (limitInDollars)) * 100

            if (perNum < 0) {
                perNum *= -1
            }
            perNum.roundToInt().let { findViewById<ProgressBar>(R.id.progressBar).setProgress(it) }
        } else {
            findViewById<LinearLayout>(R.id.llViewSavings).visibility = View.VISIBLE
            // savings is in cents, so 1250 becomes 12.5 and shows as "$12.50"; this format uses
            // the device's default locale.
            val amountSavedInDollars: Double = clubCard.savings / 100.0
            findViewById<CCTextView>(R.id.tvAmountSaved).text = "$" + String.format("%.2f", amountSavedInDollars)
        }
        findViewById<ImageView>(R.id.imgQRCode).setImageBitmap(qrImage)

        // Both click handlers only invoke the listeners; closing the dialog is up to them.
        findViewById<CCButton>(R.id.btnCancelSubscription).setOnClickListener {
            positive.listener?.invoke(this)
        }
        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            negative.listener?.invoke(this)
        }

    }
}
