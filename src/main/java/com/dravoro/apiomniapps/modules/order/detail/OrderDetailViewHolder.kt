package com.dravoro.apiomniapps.modules.order.detail

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class OrderDetailViewHolder(private val item: View) : RecyclerView.ViewHolder(item) {
    val tvName = item.findViewById<CCTextView>(R.id.tvName) as CCTextView
    val tvSubtotal = item.findViewById<CCTextView>(R.id.tvSubTotal) as CCTextView
    val tvQuantity = item.findViewById<CCTextView>(R.id.tvQuantity) as CCTextView
    val tvTotal = item.findViewById<CCTextView>(R.id.tvTotal) as CCTextView
    val tvModifiersNames = item.findViewById<CCTextView>(R.id.tvModifiersNames) as CCTextView
    val tvModifiersPrices = item.findViewById<CCTextView>(R.id.tvModifiersPrices) as CCTextView
    val tvDiscountsNames = item.findViewById<CCTextView>(R.id.tvDiscountsNames) as CCTextView
    val tvDiscountsPrices = item.findViewById<CCTextView>(R.id.tvDiscountsPrices) as CCTextView
}
