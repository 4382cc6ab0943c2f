/*
 * Shows a modal prompt with a title, one text field and up to three buttons described by
 * CCDialogAction objects. Constructors only store values, and onCreate applies them to the
 * inflated layout. The positive button passes the typed text to its action's two-argument
 * callback, while the negative and neutral buttons use the one-argument listener. No button
 * dismisses the dialog itself.
 */
package com.dravoro.mobilesdk.omniui.views.dialog

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import com.dravoro.mobilesdk.R
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.dravoro.mobilesdk.omniui.views.textfields.CCEditText
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

internal class CCAlertTextFieldDialog(context: Context, private val title: String, private val hint: String, positiveAction: CCDialogAction, negativeAction: CCDialogAction?, neutralAction: CCDialogAction?):
    AlertDialog(context) {
    private val positive = positiveAction
    private val negative = negativeAction
    private val neutral = neutralAction
    private var defaultValue : String? = null
    /**
     * Defaults to plain text. The secondary constructor may overwrite it with null, in which case
     * onCreate leaves the layout's own input type on the field.
     */
    private var inputType : Int? = InputType.TYPE_CLASS_TEXT
    constructor(context: Context, title: String, hint: String, defaultValue: String?, inputType: Int?, positive: CCDialogAction, negative: CCDialogAction?, neutral: CCDialogAction?) : this(context, title,hint, positive, negative, neutral) {
        this.defaultValue = defaultValue
        this.inputType = inputType
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.layout_cc_input_field_alert_dialog)
        findViewById<CCTextView>(R.id.tvTitle).text = title
        findViewById<CCEditText>(R.id.etInput).hint = hint
        findViewById<CCEditText>(R.id.etInput).setText(defaultValue)
        if (inputType != null) {
            findViewById<CCEditText>(R.id.etInput).inputType = inputType!!
        }

        findViewById<CCButton>(R.id.btnPositive).text = positive.title

        // When the field gains focus, the soft keyboard is toggled so typing can start at once.
        findViewById<CCEditText>(R.id.etInput).setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                val imm: InputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY)
            }
        }

        findViewById<CCButton>(R.id.btnPositive).setOnClickListener {
            // An empty field blocks the callback and shows an error on the field instead. Any
            // text, even whitespace, passes.
            if(findViewById<CCEditText>(R.id.etInput).text.toString().isEmpty()) {
                findViewById<CCEditText>(R.id.etInput).error = "Empty"
            } else {
                // Only callback is read here, so a positive action built from a listener-only
                // constructor does nothing on click.
                positive.callback?.let { it(this, findViewById<CCEditText>(R.id.etInput).text.toString()) }
            }
        }

        // A null negative action still leaves the button shown, with empty text and a click that
        // does nothing.
        findViewById<CCButton>(R.id.btnNegative).text = negative?.title
        findViewById<CCButton>(R.id.btnNegative).setOnClickListener {
            negative?.listener?.let { it(this) }
        }

        if(neutral == null) {
            findViewById<CCButton>(R.id.btnNeutral).visibility = View.GONE
        } else {
            findViewById<CCButton>(R.id.btnNeutral).text = neutral.title
            findViewById<CCButton>(R.id.btnNeutral).setOnClickListener {
                neutral.listener?.let { it(this) }
            }
        }
    }
}
