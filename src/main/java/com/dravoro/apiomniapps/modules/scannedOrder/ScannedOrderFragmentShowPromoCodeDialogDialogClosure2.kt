/*
 * Singleton (AlertDialog) -> Unit that closes the dialog passed to it, keeping no state.
 */
package com.dravoro.apiomniapps.modules.scannedOrder

import androidx.appcompat.app.AlertDialog

internal object ScannedOrderFragmentShowPromoCodeDialogDialogClosure2 : (AlertDialog) -> Unit {
    override fun invoke(dialog: AlertDialog) {
        dialog.dismiss()
    }
}
