/*
 * Shows a dialog with a title and up to three buttons. The positive button always appears. The
 * negative and neutral buttons are hidden when their actions are null; otherwise each takes its
 * action's title and listener. Each listener receives this dialog.
 */
package com.dravoro.mobilesdk.omniui.views.dialog

import android.content.Context
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.dravoro.mobilesdk.R
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class CCAlertSelectOptionDialog(
    context: Context,
    private val title: String,
    private val positive: CCDialogAction,
    private val negative: CCDialogAction?,
    private val neutral: CCDialogAction?
) :
    AlertDialog(context) {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_cc_alert_select_option_dialog)

        findViewById<CCTextView>(R.id.tvTitle).text = title
        findViewById<CCButton>(R.id.btnPositive).text = positive.title
        findViewById<CCButton>(R.id.btnPositive).setOnClickListener {
            positive.listener?.invoke(this)
        }

        if(negative == null){
            findViewById<CCButton>(R.id.btnNegative).visibility = View.GONE
        } else {
            findViewById<CCButton>(R.id.btnNegative).text = negative.title
            // The negative button's text colour follows its type: default and destructive map to
            // their colour resources, and any other type keeps the layout's colour.
            if (negative.type == CCDialogAction.Type.default) {
                findViewById<CCButton>(R.id.btnNegative).setTextColor(
                    context.resources.getColor(
                        R.color.defaultButton
                    )
                )
            } else if (negative.type == CCDialogAction.Type.destructive) {
                findViewById<CCButton>(R.id.btnNegative).setTextColor(
                    context.resources.getColor(
                        R.color.destructiveButton
                    )
                )
            }
            // negative is already non-null in this branch, but the listener itself may be null,
            // and then the tap does nothing.
            findViewById<CCButton>(R.id.btnNegative).setOnClickListener {
                negative?.listener?.invoke(this)
            }
        }

        if(neutral == null){
            findViewById<CCButton>(R.id.btnNeutral).visibility = View.GONE
        } else {
            // Unlike the negative button, the neutral button's text colour is never changed from
            // the layout's.
            findViewById<CCButton>(R.id.btnNeutral).text = neutral.title
            findViewById<CCButton>(R.id.btnNeutral).setOnClickListener {
                neutral?.listener?.invoke(this)
            }
        }
    }
}
