/*
 * Shows a dialog that asks for a new password twice and hands it to a caller-supplied action only
 * when both entries match. The primary constructor stores the title, hints and actions, and the
 * secondary one can also set an input type. onCreate inflates the layout, fills the texts, applies
 * the input type and wires the buttons. The positive button checks both fields on every click. The
 * negative button only forwards to its action's listener, so dismissing the dialog is left to the
 * callbacks.
 */
package com.dravoro.mobilesdk.omniui.views.dialog

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import com.dravoro.mobilesdk.R
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.dravoro.mobilesdk.omniui.views.textfields.CCEditText
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class CCAlertChangePasswordAlert(
        context: Context, private val title: String,
        hint1: String,
        hint2: String,
        positiveAction: CCDialogAction,
        negativeAction: CCDialogAction?
) : AlertDialog(context) {
    private val passwordHint = hint1
    private val confirmPasswordHint = hint2
    private val positive = positiveAction
    private val negative = negativeAction

    constructor(context: Context, title: String,
                passwordHint: String,
                confirmPasswordHint: String, defaultValue: String?, inputType: Int?, positive: CCDialogAction, negative: CCDialogAction?) : this(context, title, passwordHint, confirmPasswordHint, positive, negative) {
        this.defaultValue = defaultValue
        this.inputType = inputType
    }

    private var defaultValue: String? = null
    /**
     * When this stays null, both password fields keep whatever input type the layout gives them.
     */
    private var inputType: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.layout_cc_change_password_alert_dialog)

        findViewById<CCTextView>(R.id.tvTitle).text = title
        findViewById<CCEditText>(R.id.etPasswordInput).hint = passwordHint
        findViewById<CCEditText>(R.id.etConfirmPasswordInput).hint = confirmPasswordHint

        findViewById<CCButton>(R.id.btnPositive).text = positive.title

        // The same input type goes to both fields, so they mask their text the same way.
        inputType?.let { findViewById<CCEditText>(R.id.etPasswordInput).inputType = it }
        inputType?.let { findViewById<CCEditText>(R.id.etConfirmPasswordInput).inputType = it }

        // Only the first password field gets this listener; when it gains focus, the soft keyboard
        // is toggled to show.
        findViewById<CCEditText>(R.id.etPasswordInput).onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                (view.context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(
                        InputMethodManager.SHOW_IMPLICIT,
                        InputMethodManager.HIDE_IMPLICIT_ONLY
                )
            }
        }

        // The checks run in order. An empty first field puts an error on that field. Otherwise, a
        // mismatch puts the error on the confirm field. Only when both checks pass does the
        // callback get the text. For example, "abc" and "abd" flag the confirm field, while "abc"
        // twice passes "abc". A non-empty first entry with an empty confirm entry counts as a
        // mismatch.
        findViewById<CCButton>(R.id.btnPositive).setOnClickListener { v ->
            if (findViewById<CCEditText>(R.id.etPasswordInput).text.toString().isEmpty()) {
                findViewById<CCEditText>(R.id.etPasswordInput).error = "Empty"
            } else if (findViewById<CCEditText>(R.id.etPasswordInput).text.toString() != findViewById<CCEditText>(R.id.etConfirmPasswordInput).text.toString()) {
                findViewById<CCEditText>(R.id.etConfirmPasswordInput).error = "Password mismatch"
            } else {
                // The dialog is not dismissed here; the callback receives the dialog and must
                // close it if that is wanted.
                positive.callback?.invoke(this, findViewById<CCEditText>(R.id.etPasswordInput).text.toString())
            }
        }

        // With no negative action, the button still shows, but with no text, and clicking it does
        // nothing.
        findViewById<CCButton>(R.id.btnNegative).text = negative?.title
        findViewById<CCButton>(R.id.btnNegative).setOnClickListener { v ->
            negative?.listener?.invoke(this)
        }
    }
}
