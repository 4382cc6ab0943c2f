/*
 * A stateless function object that dismisses whichever AlertDialog it is given.
 */
package com.dravoro.apiomniapps.modules.order.place

import androidx.appcompat.app.AlertDialog

internal object PlaceOrderFragmentShowUnavailableItemsAlertDialogClosure2 : (AlertDialog) -> Unit {
    override fun invoke(it: AlertDialog) {
        it.dismiss()
    }
}
