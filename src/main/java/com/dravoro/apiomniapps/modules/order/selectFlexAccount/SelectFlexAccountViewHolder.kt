/*
 * Holds the views of one flex account row (title, amount, expiry date and a "use it" button),
 * looked up once when the holder is created so the adapter can bind rows without searching again.
 */
package com.dravoro.apiomniapps.modules.order.selectFlexAccount

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class SelectFlexAccountViewHolder(
    private val item: View,
) : RecyclerView.ViewHolder(item) {
    val tvTitle: CCTextView = item.findViewById(R.id.tvTitle)
    val tvAmount: CCTextView = item.findViewById(R.id.tvAmount)
    val tvExpireDate: CCTextView = item.findViewById(R.id.tvExpireDate)
    /**
     * itemView is the same View passed in as item, so this lookup reads the same row as the other
     * fields.
     */
    val btnUseIt: CCButton = itemView.findViewById(R.id.btnUseIt)
}
