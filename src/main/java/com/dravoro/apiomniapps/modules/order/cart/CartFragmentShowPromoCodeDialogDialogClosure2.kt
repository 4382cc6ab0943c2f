/*
 * A shared, stateless callback object; invoking it closes the passed AlertDialog.
 */
package com.dravoro.apiomniapps.modules.order.cart

import androidx.appcompat.app.AlertDialog

internal object CartFragmentShowPromoCodeDialogDialogClosure2 : (AlertDialog) -> Unit {

    override fun invoke(dialog: AlertDialog) {
        dialog.dismiss()
    }
}
