/*
 * Shows a text prompt with a title, a description message and one input field, built in onCreate
 * from a layout that adds a message view. Input handling follows the single-field prompt: the
 * keyboard is toggled on focus, the positive callback runs only for non-empty text, and the
 * negative listener receives the dialog. The dialog stays open after either button, since the
 * actions get the dialog instance.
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

class CCAlertInputTextFieldWithDescDialog(
    context: Context,
    private val title: String,
    private val message: String,
    private val hint: String,
    private val positive: CCDialogAction,
    private val negative: CCDialogAction?
) : AlertDialog(context) {

    private var defaultValue: String? = null
    private var inputType: Int? = InputType.TYPE_CLASS_TEXT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must provide tvTitle, tvMessage, etInput, btnPositive and btnNegative,
        // because each of them is looked up by id below.
        setContentView(R.layout.layout_cc_item_input_field_with_desc_alert_dialog)

        findViewById<CCTextView>(R.id.tvTitle).text = this.title
        findViewById<CCTextView>(R.id.tvMessage).text = this.message
        findViewById<CCEditText>(R.id.etInput).hint = this.hint
        findViewById<CCEditText>(R.id.etInput).setText(this.defaultValue)
        if (this.inputType != null) {
            findViewById<CCEditText>(R.id.etInput).inputType = this.inputType!!
        }
        findViewById<CCButton>(R.id.btnPositive).text = positive.title

        findViewById<CCEditText>(R.id.etInput).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                val imm: InputMethodManager =
                    v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY)
            }
        }
        findViewById<CCButton>(R.id.btnPositive).setOnClickListener {
            // "" leaves the dialog showing with the "Empty" error on the field; any other text,
            // whitespace included, goes to the callback.
            if (findViewById<CCEditText>(R.id.etInput).text.toString().isEmpty()) {
                findViewById<CCEditText>(R.id.etInput).error = "Empty"
            } else {
                positive.callback?.invoke(this@CCAlertInputTextFieldWithDescDialog, findViewById<CCEditText>(R.id.etInput).text.toString())
            }
        }
        // With a null negative action the button gets null text and its click does nothing.
        findViewById<CCButton>(R.id.btnNegative).text = negative?.title
        findViewById<CCButton>(R.id.btnNegative).setOnClickListener {
            negative?.listener?.invoke(this@CCAlertInputTextFieldWithDescDialog)
        }
    }
}
