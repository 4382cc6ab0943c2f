/*
 * Holds the views of one purchasable gift card row: the name, the buy button layout and the card
 * image. Each is found once, when the holder is created.
 */
package com.dravoro.apiomniapps.modules.giftCards.purchasable

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class PurchasableGiftCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val tvName: CCTextView = itemView.findViewById(R.id.tvName)
    val btnBuyIt: LinearLayout = itemView.findViewById(R.id.btnBuyIt)
    val imageView: AppCompatImageView = itemView.findViewById(R.id.imageView)
}
