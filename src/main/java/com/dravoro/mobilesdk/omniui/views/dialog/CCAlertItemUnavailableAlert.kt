/*
 * Shows a message dialog with up to three actions. The positive button always shows, while the
 * negative and neutral buttons are hidden when their action is null. Each button's click hands the
 * dialog to that action's listener, and no button closes the dialog here. The negative button's
 * text is also tinted according to its action type.
 */
package com.dravoro.mobilesdk.omniui.views.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.dravoro.mobilesdk.R
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class CCAlertItemUnavailableAlert(
    context: Context,
    private val title: String,
    private val message: String,
    private val positive: CCDialogAction,
    private val negative: CCDialogAction?,
    private val neutral: CCDialogAction?
) : AlertDialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.layout_cc_item_unavailable_alert_dialog)

        findViewById<CCTextView>(R.id.tvTitle).text = this.title
        findViewById<CCTextView>(R.id.tvMessage).text = this.message

        findViewById<CCButton>(R.id.btnPositive).text = this.positive.title
        findViewById<CCButton>(R.id.btnPositive).setOnClickListener {
            positive.listener?.invoke(this@CCAlertItemUnavailableAlert)
        }

        // Hiding the negative button also hides hDivider, so no separator is left next to a
        // missing button.
        if (this.negative == null) {
            findViewById<CCButton>(R.id.btnNegative).visibility = View.GONE
            findViewById<View>(R.id.hDivider).visibility = View.GONE
        } else {
            findViewById<CCButton>(R.id.btnNegative).text = this.negative.title
            // Only the default and destructive types recolor the text; any other type keeps the
            // color from the layout.
            if (this.negative.type == CCDialogAction.Type.default) {
                findViewById<CCButton>(R.id.btnNegative).setTextColor(
                    context.resources.getColor(
                        R.color.defaultButton
                    )
                )
            } else if (this.negative.type == CCDialogAction.Type.destructive) {
                findViewById<CCButton>(R.id.btnNegative).setTextColor(
                    context.resources.getColor(
                        R.color.destructiveButton
                    )
                )
            }
            findViewById<CCButton>(R.id.btnNegative).setOnClickListener {
                negative.listener?.invoke(this@CCAlertItemUnavailableAlert)
            }
        }

        // Only the button itself is hidden here; hDivider depends on the negative action alone.
        if (this.neutral == null) {
            findViewById<CCButton>(R.id.btnNeutral).visibility = View.GONE
        } else {
            findViewById<CCButton>(R.id.btnNeutral).text = this.neutral.title
            findViewById<CCButton>(R.id.btnNeutral).setOnClickListener {
                neutral.listener?.invoke(this@CCAlertItemUnavailableAlert)
            }
        }
    }
    
}
