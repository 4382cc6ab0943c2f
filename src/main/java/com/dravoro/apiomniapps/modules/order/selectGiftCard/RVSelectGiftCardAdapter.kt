/*
 * Binds gift cards to rows that show a media preview, name, number, type, expiry and balance. Each
 * row has a button that passes its card to onUseIt. onCreateViewHolder inflates the row layout and
 * onBindViewHolder fills it in.
 */
package com.dravoro.apiomniapps.modules.order.selectGiftCard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.utils.CurrencyUtils
import com.dravoro.apiomniapps.common.utils.DateUtil
import com.dravoro.apiomniapps.common.utils.ImageUtils
import com.dravoro.mobilesdk.models.giftcards.GiftCard

class RVSelectGiftCardAdapter(
    private val context: Context?,
    private val giftCards : List<GiftCard>,
    private val onUseIt : (GiftCard) -> Unit) : RecyclerView.Adapter<SelectGiftCardViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectGiftCardViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_select_gift_card, parent, false)

        return SelectGiftCardViewHolder(view)
    }

    override fun getItemCount(): Int {
        return giftCards.size
    }

    override fun onBindViewHolder(holder: SelectGiftCardViewHolder, position: Int) {

        val card = giftCards[position]

        val videoUrl = card.getExtras().videoUrl
        val imageUrl = card.getExtras().imageUrl

        // A URL stored as the text "null" counts as missing, and a video takes priority over an
        // image when both are present.
        if(videoUrl != null && videoUrl != "null"){
            holder.webViewVideo.visibility = View.VISIBLE
            holder.imageView.visibility = View.GONE

            val  settings: WebSettings = holder.webViewVideo.settings
            settings.javaScriptEnabled = false
            holder.webViewVideo.loadUrl(AppUtils.getEmbeddedVideoLink(videoUrl))
            holder.webViewVideo.webViewClient = WebViewClient()
            WebView.setWebContentsDebuggingEnabled(false)
        } else if(imageUrl != null && imageUrl != "null") {
            holder.webViewVideo.visibility = View.GONE
            holder.imageView.visibility = View.VISIBLE

            context?.let { ImageUtils.loadImage(it, imageUrl, holder.imageView) }
        } else {
            // Recycled rows keep the previous card's views, so each branch sets both visibilities.
            // With no media, the image stays visible but has its drawable cleared.
            holder.webViewVideo.visibility = View.GONE
            holder.imageView.visibility = View.VISIBLE
            holder.imageView.setImageDrawable(null)
        }

        holder.tvName.text = card.offerName.capitalize()
        holder.tvCardNo.text = "Card No: ${card.cardNumber ?: "N/A"}"
        holder.tvType.text = "Type: ${card.cardType.capitalize()}"
        if(card.expirationDate != null){
            holder.tvExpiry.text ="Expires On: ${DateUtil.formatted(card.expirationDate,"MMM dd, yyyy")}"
        } else {
            // Blanked rather than left alone, so that a recycled row doesn't show another card's
            // date.
            holder.tvExpiry.text = ""
        }
        // The first $ is printed literally before the formatted long balance.
        holder.tvBalance.text ="Balance: $${CurrencyUtils.formatLongToDecimals(card.balance)}"

        // Rebinding replaces this listener, so the button always passes the card currently bound
        // to the row.
        holder.btnUseIt.setOnClickListener{
            onUseIt(card)
        }
    }
}
