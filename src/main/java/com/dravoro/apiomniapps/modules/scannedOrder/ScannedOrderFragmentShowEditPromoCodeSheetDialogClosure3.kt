/*
 * Shared stateless function object whose only action is dismissing the given AlertDialog.
 */
package com.dravoro.apiomniapps.modules.scannedOrder

import androidx.appcompat.app.AlertDialog

internal object ScannedOrderFragmentShowEditPromoCodeSheetDialogClosure3 : (AlertDialog) -> Unit {
    override fun invoke(dialog: AlertDialog) {
        dialog.dismiss()
    }
}
