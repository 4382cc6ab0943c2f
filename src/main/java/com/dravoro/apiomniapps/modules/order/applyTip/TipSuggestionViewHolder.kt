/*
 * Holds the views of one tip suggestion row, each looked up once by id when the holder is created.
 * RVTipSuggestionsAdapter fills the text and checkmark and uses background as the tap target.
 */
package com.dravoro.apiomniapps.modules.order.applyTip

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class TipSuggestionViewHolder(item: View) : RecyclerView.ViewHolder(item) {
    val background: View = item.findViewById(R.id.background)
    val tvAmount: CCTextView = item.findViewById(R.id.tvAmount)
    val tvPercentage: CCTextView = item.findViewById(R.id.tvPercentage)
    val imgSelected: AppCompatImageView = item.findViewById(R.id.imgSelected)
}
