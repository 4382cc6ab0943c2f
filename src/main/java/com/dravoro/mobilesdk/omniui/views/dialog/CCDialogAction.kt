/*
 * Describes one dialog button: its label, a style type read by the dialogs, and a handler that
 * takes either the dialog alone or the dialog plus entered text.
 */
package com.dravoro.mobilesdk.omniui.views.dialog

import androidx.appcompat.app.AlertDialog

class CCDialogAction(val title: String) {
    var type: Type = Type.default
    var callback: ((AlertDialog, String) -> Unit)? = null
    constructor(title: String, type: Type = Type.default, action: (AlertDialog, String) -> Unit): this(title) {
        this.callback = action
        // Also set so that dialogs calling listener still reach action, passing empty text.
        this.listener = { dialog -> action(dialog, "") }
        this.type = type
    }
    var listener: ((AlertDialog) -> Unit)? = null
    constructor(title: String, type: Type = Type.default, action: (AlertDialog) -> Unit): this(title) {
        this.listener = action
        this.type = type
    }
    constructor(title: String, type: Type = Type.default, handler: ((AlertDialog) -> Unit)? = null, onClick: ((AlertDialog) -> Unit)? = null): this(title) {
        // handler takes precedence over onClick. With both null, the button has no handler.
        this.listener = handler ?: onClick
        this.type = type
    }
    enum class Type {
        default, cancel, destructive
    }
}
