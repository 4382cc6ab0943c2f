/*
 * Holds the views of one gift card row, looking each one up once when the holder is created so
 * binding code can reuse the references.
 */
package com.dravoro.apiomniapps.modules.wallet

import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton

class GiftCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Each lookup is typed to its field, so if the row layout lacks an id or has a view of another
     * class there, construction fails instead of binding.
     */
    val imageView: AppCompatImageView = itemView.findViewById(R.id.imageView)
    val imgQRCode: ImageView = itemView.findViewById(R.id.imgQRCode)
    val webViewVideo: WebView = itemView.findViewById(R.id.giftCardDisplayVideo)

    val tvName: TextView = itemView.findViewById(R.id.tvName)
    val tvBalance: TextView = itemView.findViewById(R.id.tvBalance)
    val tvCardNo: TextView = itemView.findViewById(R.id.tvCardNo)
    /**
     * The field name differs from its layout id, tvExpireDate.
     */
    val tvExpiry: TextView = itemView.findViewById(R.id.tvExpireDate)
    val btnGiftIt: CCButton = itemView.findViewById(R.id.btnGiftIt)

}
