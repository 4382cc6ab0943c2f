/*
 * Stateless singleton function that dismisses whatever AlertDialog it is invoked with.
 */
package com.dravoro.apiomniapps.modules.scannedOrder

import androidx.appcompat.app.AlertDialog

internal object ScannedOrderFragmentShowCustomTipDialogDialogClosure2 : (AlertDialog) -> Unit {
    override fun invoke(dialog: AlertDialog) {
        dialog.dismiss()
    }
}
