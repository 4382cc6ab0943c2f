/*
 * Holds the text views of one order line row, looked up once when the holder is created. The
 * binding code can then set names, amounts, quantity, modifiers and discounts without calling
 * findViewById again for each row it binds.
 */
package com.dravoro.apiomniapps.modules.order.detail

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class OrderDetailViewHolder(private val item: View) : RecyclerView.ViewHolder(item) {
    val tvName: CCTextView = item.findViewById(R.id.tvName)
    val tvSubtotal: CCTextView = item.findViewById(R.id.tvSubTotal)
    val tvQuantity: CCTextView = item.findViewById(R.id.tvQuantity)
    val tvTotal: CCTextView = item.findViewById(R.id.tvTotal)
    val tvModifiersNames: CCTextView = item.findViewById(R.id.tvModifiersNames)
    val tvModifiersPrices: CCTextView = item.findViewById(R.id.tvModifiersPrices)
    val tvDiscountsNames: CCTextView = item.findViewById(R.id.tvDiscountsNames)
    val tvDiscountsPrices: CCTextView = item.findViewById(R.id.tvDiscountsPrices)
}
