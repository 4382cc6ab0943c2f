package com.dravoro.mobilesdk.omniui.views.dialog

import androidx.appcompat.app.AlertDialog

class CCDialogAction(val title: String) {
    var type: Type = Type.default
    var callback: ((AlertDialog, String) -> Unit)? = null
    constructor(title: String, type: Type = Type.default, callback: (AlertDialog, String) -> Unit): this(title) {
        this.callback = callback
        this.type = type
    }
    var listener: ((AlertDialog) -> Unit)? = null
    constructor(title: String, type: Type = Type.default, listener: (AlertDialog) -> Unit): this(title) {
        this.listener = listener
        this.type = type
    }
    enum class Type {
        default, cancel, destructive
    }
}
