package com.dravoro.apiomniapps.modules.notifications

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

/**
 * Holds the views of one promotion notification row; each lookup runs once, when the holder is
 * created, not on every bind.
 */
class NotificationPromotionsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val tvTitle: CCTextView = itemView.findViewById(R.id.tvTitle)
    val tvDescription: CCTextView = itemView.findViewById(R.id.tvDescription)
    val imgIsRead: ImageView = itemView.findViewById(R.id.imgIsRead)
    val llNotificatonPromotion: LinearLayout = itemView.findViewById(R.id.llNotificatonPromotion)
}
