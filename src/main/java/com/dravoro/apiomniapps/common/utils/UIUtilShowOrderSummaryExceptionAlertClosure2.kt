/*
 * Negative-button counterpart for the order-summary exception alert: it dismisses, then calls the
 * optional negative listener.
 */
package com.dravoro.apiomniapps.common.utils

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

internal class UIUtilShowOrderSummaryExceptionAlertClosure2(
    private val btnNegativeListener: DialogInterface.OnClickListener?
) : (AlertDialog) -> Unit {
    override fun invoke(dialog: AlertDialog) {
        dialog.dismiss()
        // With no listener set, the tap just closes the dialog.
        btnNegativeListener?.onClick(dialog, 1)
    }
}
