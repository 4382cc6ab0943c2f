/*
 * Dialog callback object whose single action is dismissing the AlertDialog it receives.
 */
package com.dravoro.apiomniapps.modules.authentication.login

import androidx.appcompat.app.AlertDialog

internal object LoginFragmentShowPhoneAlertDialogClosure3:(AlertDialog)-> Unit {
    override fun invoke(dialog: AlertDialog) {
        dialog.dismiss()
    }
}
