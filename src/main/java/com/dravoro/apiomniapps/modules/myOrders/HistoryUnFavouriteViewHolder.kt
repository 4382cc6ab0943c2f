/*
 * Holds the views of one order-history row, looked up once at creation, so the adapter can fill
 * the date, items, store name and total and wire the favourite and reorder controls.
 */
package com.dravoro.apiomniapps.modules.myOrders

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class HistoryUnFavouriteViewHolder constructor(private val item: View)  : RecyclerView.ViewHolder(item) {
    /**
     * Each id must exist in the row layout, since a missing view fails when the holder is created.
     */
    val tvDateTime: CCTextView = item.findViewById(R.id.tvDateTime)
    val tvOrderItems: CCTextView = item.findViewById(R.id.tvOrderItems)
    val tvStoreName: CCTextView = item.findViewById(R.id.tvStoreName)
    val tvTotal: CCTextView = item.findViewById(R.id.tvTotal)
    val btnFavourite: ImageView = item.findViewById(R.id.btnFavourite)
    val btnReOrder: CCButton = item.findViewById(R.id.btnReOrder)
}
