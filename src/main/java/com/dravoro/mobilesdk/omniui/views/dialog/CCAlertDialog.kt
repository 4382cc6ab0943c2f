/*
 * Shows a simple dialog with a title and a message, a positive button and an optional negative
 * one. Everything is built in onCreate from the values given at construction. The second
 * constructor takes the same values in a different order and forwards them. Each button only
 * invokes its action's listener with this dialog, so closing it is up to the listeners.
 */
package com.dravoro.mobilesdk.omniui.views.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.dravoro.mobilesdk.R
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class CCAlertDialog(
        context: Context, private val title: String, private val message: String,
        positiveAction: CCDialogAction, negativeAction: CCDialogAction?
) : AlertDialog(context) {
    private val positive = positiveAction
    private val negative = negativeAction

    constructor(context: Context, primaryAction: CCDialogAction, secondaryAction: CCDialogAction?, title: String, message: String) :
            this(context, title, message, primaryAction, secondaryAction)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.layout_cc_alert_dialog)

        findViewById<CCTextView>(R.id.tvTitle).text = title

        findViewById<CCTextView>(R.id.tvMessage).text = message

        findViewById<CCButton>(R.id.btnPositive).text = positive.title

        findViewById<CCButton>(R.id.btnPositive).setOnClickListener { positive.listener?.invoke(this) }

        // With no negative action, both the negative button and the divider are hidden, leaving
        // only the positive button.
        if (negative == null) {
            findViewById<CCButton>(R.id.btnNegative).visibility = View.GONE
            findViewById<View>(R.id.hDivider).visibility = View.GONE
        } else {
            findViewById<CCButton>(R.id.btnNegative).text = negative.title

            // Only the default and destructive types recolor the text; any other type keeps the
            // layout's color.
            if (negative.type == CCDialogAction.Type.default) {
                findViewById<CCButton>(R.id.btnNegative).setTextColor(context.resources.getColor(R.color.defaultButton))
            } else if (negative.type == CCDialogAction.Type.destructive) {
                findViewById<CCButton>(R.id.btnNegative).setTextColor(context.resources.getColor(R.color.destructiveButton))
            }
            findViewById<CCButton>(R.id.btnNegative).setOnClickListener { negative.listener?.invoke(this) }
        }
    }
}
