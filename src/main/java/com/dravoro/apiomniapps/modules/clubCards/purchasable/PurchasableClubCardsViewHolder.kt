/*
 * Holds one club card row's child views, looked up once when the holder is built so the adapter
 * can bind them without searching again.
 */
package com.dravoro.apiomniapps.modules.clubCards.purchasable

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView
import com.skyhope.showmoretextview.ShowMoreTextView

class PurchasableClubCardsViewHolder(private val item: View) :  RecyclerView.ViewHolder(item){

    /**
     * Each cast throws while the holder is being built if the row layout lacks the id or uses a
     * different view type.
     */
    val tvClubCardTitle = item.findViewById(R.id.tvName) as CCTextView
    val tvBalance = item.findViewById(R.id.tvBalance) as CCTextView
    val tvMonth = item.findViewById(R.id.tvMonth) as CCTextView
    val tvDescription = item.findViewById(R.id.tvDescription) as ShowMoreTextView
    val btnBuyIt = item.findViewById(R.id.btnBuyIt) as LinearLayout
    val imgClubCard =  item.findViewById(R.id.imageView) as AppCompatImageView
}
