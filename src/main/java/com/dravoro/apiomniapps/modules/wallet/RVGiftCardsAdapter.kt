/*
 * Binds a list of gift cards to RecyclerView rows, filling each row with the card's media, name,
 * number, expiry and balance. For each card, the media slot shows either an embedded video in a
 * WebView or a still image, chosen from the card's extras. Taps on the gift button and the QR
 * image are sent back to the caller through the two lambdas given at construction, together with
 * that row's card. The adapter keeps no state beyond the list and these callbacks.
 */
package com.dravoro.apiomniapps.modules.wallet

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

/**
 * The context may be null. In that case image loading is skipped, while row inflation still works
 * because it uses the parent's context.
 */
class RVGiftCardsAdapter(
    private val context: Context?,
    private val giftCards: List<GiftCard>,
    private val onQRCode: (GiftCard) -> Unit,
    private val onGiftIt: (GiftCard) -> Unit
) : RecyclerView.Adapter<GiftCardViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GiftCardViewHolder {
        // attachToRoot is false because RecyclerView adds the item view to itself.
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_customer_gift_card, parent, false)
        return GiftCardViewHolder(itemView)
    }

    /**
     * An empty list shows no rows.
     */
    override fun getItemCount(): Int = giftCards.size

    override fun onBindViewHolder(holder: GiftCardViewHolder, position: Int) {

        val giftCard = giftCards[position]

        /* Display Thumbnail Image */
        if( giftCard.extras!!.videoUrl != null && giftCard.extras!!.videoUrl != "null" && giftCard.extras!!.videoUrl != "" ){

            // A video takes precedence over an image. Null, empty and the literal text "null" all
            // count as no URL.
            holder.webViewVideo.visibility = View.VISIBLE
            holder.imageView.visibility = View.GONE

            val settings: WebSettings = holder.webViewVideo.settings
            settings.javaScriptEnabled = true
            holder.webViewVideo.loadUrl(AppUtils.getEmbeddedVideoLink(giftCard.extras!!.videoUrl!!))
            // Setting a plain WebViewClient keeps page navigation inside this WebView rather than
            // handing links to another app.
            holder.webViewVideo.webViewClient = WebViewClient()
            // This call is static, so it affects every WebView in the process, not just this row.
            WebView.setWebContentsDebuggingEnabled(false)

        }else if( giftCard.extras!!.imageUrl != null && giftCard.extras!!.imageUrl != "null" && giftCard.extras!!.imageUrl != "" ){

            holder.webViewVideo.visibility = View.GONE
            holder.imageView.visibility = View.VISIBLE

            // Without a context the image view is made visible but nothing is loaded into it.
            if (context != null){
                ImageUtils.loadImage(context, giftCard.extras!!.imageUrl!!, holder.imageView)
            }

        }else{
            // When there is neither a video nor an image URL, the image view is shown without
            // loading anything.
            holder.webViewVideo.visibility = View.GONE
            holder.imageView.visibility = View.VISIBLE
        }

        /* Offer Name */
        holder.tvName.text = giftCard.offerName.capitalize()

        /* Card No */
        holder.tvCardNo.text = "Card No: ${giftCard.cardNumber ?: "N/A"}"

        // The expiry text is set only when a date exists. The pattern gives a short month name, a
        // two-digit day and a four-digit year.
        giftCard.expirationDate?.let { holder.tvExpiry.text = DateUtil.formatted(it, "MMM dd, yyyy").toString()}

        /* Balance */
        holder.tvBalance.text = "$" + CurrencyUtils.formatLongToDecimals(giftCard.balance)

        /* Gift It Button */
        holder.btnGiftIt.setOnClickListener { onGiftIt(giftCard) }

        /* QR Code */
        holder.imgQRCode.setOnClickListener { onQRCode(giftCard) }
    }
}
