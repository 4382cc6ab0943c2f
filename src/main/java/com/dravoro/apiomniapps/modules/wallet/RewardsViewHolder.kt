/*
 * Keeps the views of one reward row for a RecyclerView adapter, so each bind reuses the name and
 * points texts, the image and the row layout found once at creation.
 */
package com.dravoro.apiomniapps.modules.wallet

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class RewardsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val tvRewardName: CCTextView = itemView.findViewById(R.id.tvRewardName)
    val tvPoints: CCTextView = itemView.findViewById(R.id.tvPoints)
    val imgReward: ImageView = itemView.findViewById(R.id.imgReward)
    val llReward: LinearLayout = itemView.findViewById(R.id.llReward)
}
