/*
 * Holds the views of one offer row for a RecyclerView adapter: the title and expiry-date texts,
 * the image and the row layout, each looked up once when the holder is created.
 */
package com.dravoro.apiomniapps.modules.wallet

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class MyOffersViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val tvOfferTitle: CCTextView = itemView.findViewById(R.id.tvOfferTitle)
    val tvExpireDate: CCTextView = itemView.findViewById(R.id.tvExpireDate)
    val imgMyOffer: ImageView = itemView.findViewById(R.id.imgMyOffer)
    val llMyOffers: LinearLayout = itemView.findViewById(R.id.llMyOffers)
}
