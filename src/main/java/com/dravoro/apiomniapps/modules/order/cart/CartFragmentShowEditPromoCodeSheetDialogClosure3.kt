/*
 * A stateless singleton callback that just dismisses whichever AlertDialog it receives.
 */
package com.dravoro.apiomniapps.modules.order.cart

import androidx.appcompat.app.AlertDialog

internal object CartFragmentShowEditPromoCodeSheetDialogClosure3 : (AlertDialog) -> Unit {

    override fun invoke(dialog: AlertDialog) {
        dialog.dismiss()
    }
}
