/*
 * Looks up a store menu row's name, expand toggle, category image and show-items button once per
 * holder, so binding code can reuse these references instead of searching the row again.
 */
package com.dravoro.apiomniapps.modules.order.storeMenu

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class StoreMenuViewHolder(private val item: View) : RecyclerView.ViewHolder(item) {
    val tvName: CCTextView = item.findViewById<CCTextView>(R.id.tvName)
    val btnExpandToggle: AppCompatImageView = item.findViewById<AppCompatImageView>(R.id.btnExpandToggle)
    val categoryImage: AppCompatImageView = item.findViewById<AppCompatImageView>(R.id.imageView)
    val btnShowItems: LinearLayout = item.findViewById<LinearLayout>(R.id.btnShowItems)

}
