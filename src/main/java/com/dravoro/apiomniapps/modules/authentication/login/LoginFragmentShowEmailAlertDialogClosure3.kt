/*
 * Stateless dialog callback that only dismisses the AlertDialog passed to it.
 */
package com.dravoro.apiomniapps.modules.authentication.login

import androidx.appcompat.app.AlertDialog

internal object LoginFragmentShowEmailAlertDialogClosure3:(AlertDialog)->Unit {

 override fun invoke(dialog: AlertDialog) {
     dialog.dismiss()
     }

}
