/*
 * Caches the name, category and clickable container views of one inflated search row, found once
 * by id so each bind can set them directly.
 */
package com.dravoro.apiomniapps.modules.order.storeMenu.searchItem

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class FilterItemsViewHolder(private val item: View) :
    RecyclerView.ViewHolder(item) {
    val tvName: CCTextView = item.findViewById(R.id.tvItemName)
    val tvCategoryName: CCTextView = item.findViewById(R.id.tvCategoryName)
    /**
     * The row's container that takes the tap.
     */
    val llSearchItem: LinearLayout = item.findViewById(R.id.llSearchItem)
}
