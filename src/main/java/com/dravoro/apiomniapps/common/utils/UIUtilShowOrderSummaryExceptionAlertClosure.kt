/*
 * Click handler for the order-summary exception alert that dismisses it and then notifies the
 * optional positive listener.
 */
package com.dravoro.apiomniapps.common.utils

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

internal class UIUtilShowOrderSummaryExceptionAlertClosure(
    private val btnPositiveListener: DialogInterface.OnClickListener?
) : (AlertDialog) -> Unit {
    override fun invoke(dialog: AlertDialog) {
        dialog.dismiss()
        // The dialog is already dismissed when the listener runs.
        btnPositiveListener?.onClick(dialog, 1)
    }
}
