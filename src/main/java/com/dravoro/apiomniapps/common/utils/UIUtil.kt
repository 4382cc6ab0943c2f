/*
 * Collects stateless UI helpers in one singleton object: toasts and snackbars, action bar title
 * and elevation, API-level-dependent color and drawable lookups, a circular bitmap crop,
 * pixel-to-dp conversion and keyboard hiding. Much of the object builds dialogs from the SDK's
 * dialog classes. Their buttons are CCDialogAction objects whose handlers receive the dialog and
 * pass it on, directly or through wrapper objects, to optional DialogInterface.OnClickListener
 * callbacks. No state is kept between calls. Dialog and snackbar helpers create, configure and
 * show their widget in one call, so the Context or View passed in must still be able to display
 * UI.
 */
package com.dravoro.apiomniapps.common.utils

import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.models.offers.Offer
import com.dravoro.mobilesdk.omniui.views.dialog.CCAlertClubCardAlert
import com.dravoro.mobilesdk.omniui.views.dialog.CCAlertDialog
import com.dravoro.mobilesdk.omniui.views.dialog.CCAlertOfferDetailAlert
import com.dravoro.mobilesdk.omniui.views.dialog.CCAlertPromotionAlert
import com.dravoro.mobilesdk.omniui.views.dialog.CCAlertQRCodeDialog
import com.dravoro.mobilesdk.omniui.views.dialog.CCAlertRewardAlert
import com.dravoro.mobilesdk.omniui.views.dialog.CCBottomSheetDialog
import com.dravoro.mobilesdk.omniui.views.dialog.CCDeleteItemAlertDialog
import com.dravoro.mobilesdk.omniui.views.dialog.CCDialogAction
import com.google.android.material.snackbar.Snackbar

object UIUtil {

    interface SnackbarActionCallback {
        fun click(view: View)
    }

    fun showToast(context: Context, message: String) {

        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    fun customizeToolbar(actionBar: ActionBar?, title: String, homeUpAsEnabled: Boolean) {

        // A null action bar, such as in an activity without one, makes the call a no-op rather
        // than a crash.
        if (actionBar != null) {
            actionBar.title = title
            actionBar.setDisplayHomeAsUpEnabled(homeUpAsEnabled)
        }
    }

    fun toolbarSetShadow(context: Context, toolbar: Toolbar, dimens: Int) {

        // Below Lollipop the toolbar keeps its default look. The dimens argument is a dimension
        // resource id, and getDimension converts it to pixels for the elevation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.elevation = context.resources.getDimension(dimens)

        }
    }

    fun toolbarSetTitle(actionBar: ActionBar?, title: String) {

        if (actionBar != null) {
            actionBar.title = title

        }
    }

    fun getColor(context: Context, resource: Int): Int {
        // From Marshmallow on, the two-argument overload is used with a null theme. Older devices
        // fall back to the single-argument form.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.resources.getColor(resource, null)
        } else {
            context.resources.getColor(resource)
        }
    }

    /**
     * Crops to a disc with the same width and height as the input. The centre is (width/2,
     * height/2) using integer division, and the radius is width/2. For a 200x100 bitmap, the
     * circle centred at (100, 50) with radius 100 overflows top and bottom, so only the corners
     * are cut away.
     */
    fun getCircularBitmap(bitmap: Bitmap): Bitmap {

        val output: Bitmap = Bitmap.createBitmap(
            bitmap.width,
            bitmap.height, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(output)
        val color = -0xbdbdbe
        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        paint.isAntiAlias = true
        // Starts from a fully transparent canvas, so every pixel outside the circle stays
        // transparent in the output.
        canvas.drawARGB(0, 0, 0, 0)
        // The circle only serves as a mask: after SRC_IN is set, the source bitmap is drawn only
        // where this circle was painted.
        paint.color = color
        canvas.drawCircle(
            (bitmap.width / 2).toFloat(), (bitmap.height / 2).toFloat(),
            (bitmap.width / 2).toFloat(), paint
        )
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // The same rect is used for source and destination, so the bitmap is copied 1:1 without
        // scaling before being masked.
        canvas.drawBitmap(bitmap, rect, rect, paint)

        return output
    }

    fun showSnackBar(view: View, description: String) {

        Snackbar.make(view, description, Snackbar.LENGTH_LONG)
            .show()
    }

    /**
     * Shows a short snackbar pinned to the top of the screen, using the app's secondary color for
     * the background.
     */
    fun showInAppSnackBar(view: View, context: Context, description: String) {
        val snack: Snackbar = Snackbar.make(view, description, Snackbar.LENGTH_SHORT)
        snack.setActionTextColor(ContextCompat.getColor(context, R.color.on_secondary))
        val snackView: View = snack.view
        snackView.setBackgroundColor(ContextCompat.getColor(context, R.color.secondary))
        // The cast requires the snackbar's view to use FrameLayout.LayoutParams; any other params
        // type throws ClassCastException here.
        val params: FrameLayout.LayoutParams = snackView.layoutParams as FrameLayout.LayoutParams
        // Changing gravity to TOP is what moves the bar from its usual bottom position.
        params.gravity = Gravity.TOP
        snackView.layoutParams = params
        snack.show()

    }

    /**
     * Shows a single-button dialog. The onClick callback is optional and runs only after the
     * dialog has been dismissed.
     */
    fun showOKAlert(context: Context, title: String, message: String, onClick: (() -> Unit)?) {
        val alert = CCAlertDialog(context,
            title = title,
            message = message,
            primaryAction = CCDialogAction("OK") {
                it.dismiss()
                onClick?.invoke()
            },
            secondaryAction = null
        )
        return alert.show()
    }

    /**
     * Two-button delete prompt built on CCDeleteItemAlertDialog. Each button dismisses the dialog
     * first, then calls its own listener if one was given.
     */
    fun showDeleteItemConfirmationAlert(
        context: Context,
        title: String,
        message: String,
        btnPositiveListener: DialogInterface.OnClickListener?,
        btnNegativeListener: DialogInterface.OnClickListener?
    ) {
        val alert = CCDeleteItemAlertDialog(context,
            title = title,
            message = message,
            primaryAction = CCDialogAction("Delete") {
                it.dismiss()
                // The which argument is 1 for both buttons, so callers tell them apart by which
                // listener fires, not by that value.
                btnPositiveListener?.onClick(it, 1)
            },
            secondaryAction = CCDialogAction("Cancel", type = CCDialogAction.Type.cancel) {
                it.dismiss()
                btnNegativeListener?.onClick(it, 1)
            }
        )
        alert.show()
    }

    /**
     * Same flow as the delete prompt, but on the plain CCAlertDialog with YES and NO labels.
     */
    fun showConfirmationAlert(
        context: Context,
        title: String,
        message: String,
        btnPositiveListener: DialogInterface.OnClickListener?,
        btnNegativeListener: DialogInterface.OnClickListener?
    ) {
        val alert = CCAlertDialog(context,
            title = title,
            message = message,
            primaryAction = CCDialogAction("YES") {
                it.dismiss()
                btnPositiveListener?.onClick(it, 1)
            },
            secondaryAction = CCDialogAction("NO", type = CCDialogAction.Type.cancel) {
                it.dismiss()
                btnNegativeListener?.onClick(it, 1)
            }
        )
        alert.show()
    }

    /**
     * The Continue handler wraps btnPositiveListener in a closure object and invokes it with the
     * dialog. The Cancel action instead receives its closure object directly as the handler.
     */
    fun showTimeConfirmationAlert(
        context: Context,
        title: String,
        message: String,
        btnPositiveListener: DialogInterface.OnClickListener?,
        btnNegativeListener: DialogInterface.OnClickListener?
    ) {
        val alert = CCAlertDialog(context,
            title = title,
            message = message,
            primaryAction = CCDialogAction("Continue") {
                UIUtilShowTimeConfirmationAlertClosure(btnPositiveListener).invoke(it)
            },
            secondaryAction = CCDialogAction(
                "Cancel",
                CCDialogAction.Type.cancel,
                UIUtilShowTimeConfirmationAlertClosure2(btnNegativeListener)
            )
        )
        alert.show()
    }
    /**
     * Follows the same closure-based wiring as showTimeConfirmationAlert, with one action for
     * retrying and one for cancelling the order.
     */
    fun showOrderSummaryExceptionAlert(
        context: Context,
        title: String,
        message: String,
        btnPositiveListener: DialogInterface.OnClickListener?,
        btnNegativeListener: DialogInterface.OnClickListener?
    ) {
        val alert = CCAlertDialog(context,
            title = title,
            message = message,
            primaryAction = CCDialogAction("TRY AGAIN") {
                UIUtilShowOrderSummaryExceptionAlertClosure(btnPositiveListener).invoke(it)
            },
            secondaryAction = CCDialogAction(
                "CANCEL ORDER",
                CCDialogAction.Type.cancel,
                UIUtilShowOrderSummaryExceptionAlertClosure2(btnNegativeListener)
            )
        )
        alert.show()
    }

    fun showClubCardAlert(
        context: Context,
        resource: Resources,
        storeLogo: String?,
        expireDate: String,
        qrImage: Bitmap,
        clubCard: Offer,
        btnPositiveListener: DialogInterface.OnClickListener?
    ) {


        // The primary action dismisses the dialog and then forwards it to btnPositiveListener. The
        // NO action only dismisses.
        val alert = CCAlertClubCardAlert(
            context,
            storeLogo,
            expireDate,
            qrImage,
            clubCard,
            CCDialogAction("") {
                it.dismiss()
                btnPositiveListener?.onClick(it, 1)
            },
            CCDialogAction("NO", type = CCDialogAction.Type.cancel) {
                it.dismiss()
            }
        )
        val width: Int = resource.displayMetrics.widthPixels;
        val height: Int = resource.displayMetrics.heightPixels;
        // A transparent window background lets the custom dialog layout supply its own shape
        // instead of the default dialog frame.
        alert.window?.setBackgroundDrawableResource(R.color.transparent)

        alert.show()
    }
    /**
     * Builds the reward dialog from its display strings. The single action hands the dialog to a
     * closure built around btnPositiveListener.
     */
    fun showRewardAlert(
        context: Context,
        imageUrl: String,
        storeLogo: String?,
        title: String,
        points: String,
        description: String,
        btnPositiveListener: DialogInterface.OnClickListener?
    ) {


        val alert = CCAlertRewardAlert(
            context,
            imageUrl,
            storeLogo,
            title,
            points,
            description,
            CCDialogAction("") {
                UIUtilShowRewardAlertAlertClosure(btnPositiveListener).invoke(it)
            })
        alert.window?.setBackgroundDrawableResource(R.color.transparent)

        alert.show()
    }
    /**
     * Same construction as showRewardAlert, without the points value.
     */
    fun showPromotionAlert(
        context: Context,
        imageUrl: String,
        storeLogo: String?,
        title: String,
        description: String,
        btnPositiveListener: DialogInterface.OnClickListener?
    ) {


        val alert = CCAlertPromotionAlert(
            context,
            imageUrl,
            storeLogo,
            title,
            description,
            CCDialogAction("") {
                UIUtilShowPromotionAlertAlertClosure(btnPositiveListener).invoke(it)
            })
        alert.window?.setBackgroundDrawableResource(R.color.transparent)

        alert.show()
    }

    /**
     * Shows an offer's expiry date, optional store logo and QR image. As in the other image
     * dialogs, the window background is made transparent.
     */
    fun showOfferDetailAlert(
        context: Context,
        expireDate: String,
        storeLogo: String?,
        qrImage: Bitmap,
        offer: Offer,
        btnPositiveListener: DialogInterface.OnClickListener?
    ) {


        val alert = CCAlertOfferDetailAlert(
            context,
            expireDate,
            storeLogo,
            qrImage,
            offer,
            CCDialogAction("") {
                UIUtilShowOfferDetailAlertAlertClosure(btnPositiveListener).invoke(it)
            })
        alert.window?.setBackgroundDrawableResource(R.color.transparent)

        alert.show()
    }

    /**
     * Chooses a CCBottomSheetDialog constructor from whichever optional arguments are non-null,
     * checking the branches in order. When none match, nothing is shown.
     */
    fun showBottomSheetAlert(
        context: Context,
        expireDate: String?=null,
        imageUrl: String?=null,
        storeLogo: String?=null,
        title: String?=null,
        points: String?=null,
        description: String?=null,
        qrImage: Bitmap?=null,
        offer: Offer?=null,
    ) {

        // The offer branch takes precedence: if expireDate, qrImage and offer are all set, the
        // image and text arguments are ignored.
        if (expireDate!==null && qrImage!==null && offer !== null){


            val alert = CCBottomSheetDialog(
                context,
                expireDate,
                qrImage,
                offer,
            )

            alert.window?.setBackgroundDrawableResource(R.color.transparent)
            alert.show()
        }else if (imageUrl!==null && title!==null && description !== null && points !== null){
            val alert = CCBottomSheetDialog(
                context,
                imageUrl,
                title,
                description,
                points,
            )

            alert.window?.setBackgroundDrawableResource(R.color.transparent)
            alert.show()
        }else if (imageUrl!==null && title!==null && description !== null){
            val alert = CCBottomSheetDialog(
                context,
                imageUrl,
                title,
                description,
            )

            alert.window?.setBackgroundDrawableResource(R.color.transparent)
            alert.show()
        }

    }

    /**
     * Shows the QR image in its own dialog. The single action hands the dialog to a closure built
     * from btnPositiveListener.
     */
    fun showQRDialog(context: Context, qrImage: Bitmap, btnPositiveListener: DialogInterface.OnClickListener?) {
        val dialog = CCAlertQRCodeDialog(
            context,
            qrImage,
            CCDialogAction("") {
                UIUtilShowQRDialogAlertClosure(btnPositiveListener).invoke(it)
            })
        dialog.window?.setBackgroundDrawableResource(R.color.transparent)
        dialog.show()
    }


    fun getDrawable(context: Context, resource: Int): Drawable {
        // Mirrors getColor: the theme-aware overload with a null theme on Marshmallow and later,
        // otherwise the older single-argument call.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.resources.getDrawable(resource, null)
        } else {
            context.resources.getDrawable(resource)
        }
    }

    /**
     * Divides by the density scale, densityDpi / 160. For example, 300 px at 480 dpi gives 300 / 3
     * = 100. The final toInt truncates fractions rather than rounding.
     */
    fun convertPixelsToDp(px: Float, context: Context): Int {
        val resources: Resources = context.resources
        val metrics = resources.displayMetrics
        return (px / (metrics.densityDpi / 160f)).toInt()
    }

    fun hideKeyboard(context: Context, view: View) {
        // Hides the soft keyboard for the window that the given view belongs to. The flags value 0
        // requests no special hide behaviour.
        val imm: InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
