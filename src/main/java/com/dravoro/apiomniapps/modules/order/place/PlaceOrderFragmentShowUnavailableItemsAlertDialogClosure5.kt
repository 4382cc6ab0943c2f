/*
 * Dismisses the AlertDialog passed to it and holds no state of its own.
 */
package com.dravoro.apiomniapps.modules.order.place

import androidx.appcompat.app.AlertDialog

internal object PlaceOrderFragmentShowUnavailableItemsAlertDialogClosure5 : (AlertDialog) -> Unit {
    override fun invoke(it: AlertDialog) {
        it.dismiss()
    }
}
