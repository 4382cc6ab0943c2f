/*
 * Holds the title, price, discount-name and discount-price text views of one order row, looked up
 * once per inflated row so that each bind can set them directly.
 */
package com.dravoro.apiomniapps.modules.order.checkout

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class OrderDetailViewHolder(private val item: View) : RecyclerView.ViewHolder(item) {
    val tvItemTitle: CCTextView = item.findViewById(R.id.tvItemTitle)
    val tvItemPrice: CCTextView = item.findViewById(R.id.tvItemPrice)
    val tvDiscountName: CCTextView = item.findViewById(R.id.tvDiscountName)
    val tvDiscountPrice: CCTextView = item.findViewById(R.id.tvDiscountPrice)
}
