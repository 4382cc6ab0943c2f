/*
 * Holds the four text views of one sale-history row. They are looked up once when the holder is
 * created, so binding a recycled row does not repeat findViewById.
 */
package com.dravoro.apiomniapps.modules.saleHistory

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class SaleHistoryViewHolder(private val item: View) : RecyclerView.ViewHolder(item) {
    val tvReceiptNo: CCTextView = item.findViewById(R.id.tvReceiptNo)
    val tvReceiptId: CCTextView = item.findViewById(R.id.tvReceiptId)
    val tvAmountSpent: CCTextView = item.findViewById(R.id.tvAmountSpent)
    val tvPurchased: CCTextView = item.findViewById(R.id.tvPurchased)
}
