/*
 * Holds references to the views of one gift card row, including a WebView for the card's video.
 * The views are looked up once when the holder is created, so binding a recycled row needs no
 * further findViewById calls.
 */
package com.dravoro.apiomniapps.modules.order.selectGiftCard

import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R

class SelectGiftCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val imageView: AppCompatImageView
    val webViewVideo: WebView
    val tvName: TextView
    val tvBalance: TextView
    val tvCardNo: TextView
    val tvExpiry: TextView
    val tvType: TextView
    val btnUseIt: LinearLayout

    init {
        imageView = itemView.findViewById(R.id.imageView)
        webViewVideo = itemView.findViewById(R.id.giftCardDisplayVideo)
        tvName = itemView.findViewById(R.id.tvName)
        tvBalance = itemView.findViewById(R.id.tvBalance)
        tvCardNo = itemView.findViewById(R.id.tvCardNo)
        // The field name and the layout id differ here: tvExpiry points to tvExpireDate.
        tvExpiry = itemView.findViewById(R.id.tvExpireDate)
        tvType = itemView.findViewById(R.id.tvType)
        // The use action is a LinearLayout rather than a Button, so tap handling attaches to the
        // whole layout.
        btnUseIt = itemView.findViewById(R.id.btnUseIt)
    }
}
