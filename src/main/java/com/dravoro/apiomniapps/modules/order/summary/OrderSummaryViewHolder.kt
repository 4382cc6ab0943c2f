package com.dravoro.apiomniapps.modules.order.summary

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class OrderSummaryViewHolder(private val item: View) : RecyclerView.ViewHolder(item) {
    val tvName: CCTextView = item.findViewById(R.id.tvName) as CCTextView
    val tvSubtotal: CCTextView = item.findViewById(R.id.tvSubTotal) as CCTextView
    val tvTotal: CCTextView = item.findViewById(R.id.tvTotal) as CCTextView
    val tvDiscountedIcon: CCTextView = item.findViewById(R.id.tvDiscountedIcon) as CCTextView
    val tvDiscountedDescription: CCTextView = item.findViewById(R.id.tvDiscountedDescription) as CCTextView
    val tvModifiersNames: CCTextView = item.findViewById(R.id.tvModifiersNames) as CCTextView
    val tvModifiersPrices: CCTextView = item.findViewById(R.id.tvModifiersPrices) as CCTextView
}
