/*
 * Shows a QR bitmap in a dialog, and the close icon passes this dialog to the positive action's
 * listener; nothing here dismisses it.
 */
package com.dravoro.mobilesdk.omniui.views.dialog

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog

import com.dravoro.mobilesdk.R

internal class CCAlertQRCodeDialog(
    context: Context,
    private val qrImage: Bitmap,
    private val positive: CCDialogAction,
) :
    AlertDialog(context) {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_cc_qr_alert)

        findViewById<ImageView>(R.id.imgQRCode).setImageBitmap(qrImage)
        // The listener is optional, and if it is null, tapping close does nothing.
        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            positive.listener?.invoke(this)
        }
    }
}
