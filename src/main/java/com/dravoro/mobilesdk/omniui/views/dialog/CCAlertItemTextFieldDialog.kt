/*
 * Shows a single-field text prompt on the same layout as the plain input dialog, but it never sets
 * a keyboard input type, so the field keeps the type the layout declares. onCreate fills the
 * title, hint and optional starting text, then wires the buttons. The positive action's callback
 * gets the dialog and the text only when the field is non-empty, and the negative action's
 * listener gets the dialog. Neither button closes the dialog here.
 */
package com.dravoro.mobilesdk.omniui.views.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import com.dravoro.mobilesdk.R
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.dravoro.mobilesdk.omniui.views.textfields.CCEditText
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class CCAlertItemTextFieldDialog(
    context: Context,
    private val title: String,
    private val hint: String,
    private val positive: CCDialogAction,
    private val negative: CCDialogAction?
) : AlertDialog(context) {

    /**
     * Only the secondary constructor assigns this; otherwise setText(null) in onCreate leaves the
     * field without starting text.
     */
    private var defaultValue: String? = null

    /**
     * Param inputType is ignored.
     */
    constructor(
        context: Context,
        title: String,
        hint: String,
        defaultValue: String?,
        @Suppress("UNUSED_PARAMETER") inputType: Int?,
        positive: CCDialogAction,
        negative: CCDialogAction?
    ) : this(context, title, hint, positive, negative) {
        this.defaultValue = defaultValue
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.layout_cc_item_input_field_alert_dialog)

        findViewById<CCTextView>(R.id.tvTitle).text = this.title
        findViewById<CCEditText>(R.id.etInput).hint = this.hint
        findViewById<CCEditText>(R.id.etInput).setText(this.defaultValue)
        findViewById<CCButton>(R.id.btnPositive).text = positive.title

        // The soft keyboard is toggled on each focus gain; focus loss is ignored.
        findViewById<CCEditText>(R.id.etInput).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                val imm: InputMethodManager =
                    v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm
                    .toggleSoftInput(
                        InputMethodManager.SHOW_IMPLICIT,
                        InputMethodManager.HIDE_IMPLICIT_ONLY
                    )
            }
        }

        findViewById<CCButton>(R.id.btnPositive).setOnClickListener {
            // For example, "" shows the "Empty" error and skips the callback, while "abc" is
            // passed to the callback as is.
            if (findViewById<CCEditText>(R.id.etInput).text.toString().isEmpty()) {
                findViewById<CCEditText>(R.id.etInput).error = "Empty"
            } else {
                positive.callback?.invoke(this@CCAlertItemTextFieldDialog, findViewById<CCEditText>(R.id.etInput).text.toString())
            }
        }
        // With a null negative action the button gets null text and its click does nothing.
        findViewById<CCButton>(R.id.btnNegative).text = negative?.title
        findViewById<CCButton>(R.id.btnNegative).setOnClickListener {
            negative?.listener?.invoke(this@CCAlertItemTextFieldDialog)
        }
    }

}
