/*
 * Dialog callback that only closes the AlertDialog it is handed.
 */
package com.dravoro.apiomniapps.modules.order.checkout

import androidx.appcompat.app.AlertDialog

internal object CheckoutFragmentShowUnavailableItemsAlertDialogClosure1x3 : (AlertDialog) -> Unit {

    override fun invoke(it: AlertDialog) {

        it.dismiss()

    }
}
