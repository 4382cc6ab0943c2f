package com.dravoro.apiomniapps.modules.order.item

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

/** One modifier group of the item screen (item_add_modifier); its modifiers go into R.id.llModifierItems. */
class ItemViewHolder(private val item: View) : RecyclerView.ViewHolder(item) {
    /**
     * Looked up once per holder; the modifier rows themselves are not kept here.
     */
    val tvGroupName: CCTextView = item.findViewById(R.id.tvGroupName)
    val tvModifierDetail: CCTextView = item.findViewById(R.id.tvModifierDetail)
    val btnExpandToggle: ImageView = item.findViewById(R.id.btnExpandToggle)
}
