/*
 * Binds each gift card to a row showing its video or image, name, number, type, expiry, balance
 * and a use button. Media and selection are decided anew on each bind, so a reused holder never
 * keeps another card's state. A tap passes the card to onUseIt; the marked card changes only after
 * the selection in CCOrderManager changes and updateData redraws the rows.
 */
package com.dravoro.apiomniapps.modules.order.orderPaymentMethods.giftCards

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
import com.dravoro.apiomniapps.modules.order.selectGiftCard.SelectGiftCardViewHolder
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.giftcards.GiftCard

/** The customer's gift cards the order can be paid with; the card selected in CCOrderManager is marked. */
class RVGiftCardsAdapter(
    private val giftCards: List<GiftCard>,
    private val onUseIt: (GiftCard) -> Unit
) : RecyclerView.Adapter<SelectGiftCardViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectGiftCardViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_select_gift_card, parent, false)
        return SelectGiftCardViewHolder(view)
    }

    override fun getItemCount(): Int = giftCards.size

    override fun onBindViewHolder(holder: SelectGiftCardViewHolder, position: Int) {
        val card = giftCards[position]
        val context = holder.itemView.context

        // A video takes precedence over an image, and the literal text "null" counts as no value,
        // the same as a real null.
        val videoUrl = card.getExtras().videoUrl
        val imageUrl = card.getExtras().imageUrl

        if (videoUrl != null && videoUrl != "null") {
            holder.webViewVideo.visibility = View.VISIBLE
            holder.imageView.visibility = View.GONE

            // JavaScript is turned off and a WebViewClient is set, so pages the view navigates to
            // open inside it rather than in an outside browser.
            val settings: WebSettings = holder.webViewVideo.settings
            settings.javaScriptEnabled = false
            holder.webViewVideo.loadUrl(AppUtils.getEmbeddedVideoLink(videoUrl))
            holder.webViewVideo.webViewClient = WebViewClient()
            // This setting is static and applies to every WebView in the app process, not only to
            // this row.
            WebView.setWebContentsDebuggingEnabled(false)
        } else if (imageUrl != null && imageUrl != "null") {
            holder.webViewVideo.visibility = View.GONE
            holder.imageView.visibility = View.VISIBLE
            ImageUtils.loadImage(context, imageUrl, holder.imageView)
        } else {
            holder.webViewVideo.visibility = View.GONE
            holder.imageView.visibility = View.VISIBLE
            // Clearing the drawable stops a reused holder from showing the previous card's image.
            holder.imageView.setImageDrawable(null)
        }

        holder.tvName.text = card.offerName?.capitalize()
        holder.tvCardNo.text = "Card No: ${card.cardNumber ?: "N/A"}"
        holder.tvType.text = "Type: ${card.cardType?.capitalize()}"
        if (card.expirationDate != null) {
            holder.tvExpiry.text = "Expires On: ${DateUtil.formatted(card.expirationDate, "MMM dd, yyyy")}"
        } else {
            // Reset to empty so a recycled row does not keep another card's expiry.
            holder.tvExpiry.text = ""
        }
        holder.tvBalance.text = "Balance: $${CurrencyUtils.formatLongToDecimals(card.balance)}"

        // The card already chosen for the order cannot be chosen again
        val isSelected = CCOrderManager.shared.selectedGiftCard?.id == card.id
        holder.btnUseIt.isEnabled = !isSelected
        // The selected card, matched by id, is also dimmed to 0.4 alpha.
        holder.btnUseIt.alpha = if (isSelected) 0.4f else 1f

        holder.btnUseIt.setOnClickListener {
            onUseIt(card)
        }
    }

    /** Redraws the rows after the selected payment source changed. */
    fun updateData() {
        notifyDataSetChanged()
    }
}
