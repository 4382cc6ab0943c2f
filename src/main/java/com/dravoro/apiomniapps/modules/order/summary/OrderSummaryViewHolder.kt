/*
 * Holds the text views of one order-summary row. Each is looked up once, when the holder is
 * created, so binding a recycled row does not repeat findViewById for its name, subtotal, total,
 * discount or modifier fields.
 */
package com.dravoro.apiomniapps.modules.order.summary

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class OrderSummaryViewHolder(private val item: View) : RecyclerView.ViewHolder(item) {
    val tvName: CCTextView = item.findViewById(R.id.tvName)
    val tvSubtotal: CCTextView = item.findViewById(R.id.tvSubTotal)
    val tvTotal: CCTextView = item.findViewById(R.id.tvTotal)
    val tvDiscountedIcon: CCTextView = item.findViewById(R.id.tvDiscountedIcon)
    val tvDiscountedDescription: CCTextView = item.findViewById(R.id.tvDiscountedDescription)
    val tvModifiersNames: CCTextView = item.findViewById(R.id.tvModifiersNames)
    val tvModifiersPrices: CCTextView = item.findViewById(R.id.tvModifiersPrices)
}
