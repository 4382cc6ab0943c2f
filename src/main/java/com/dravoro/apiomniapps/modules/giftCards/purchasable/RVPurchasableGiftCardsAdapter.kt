/*
 * Binds a fixed list of offers to RecyclerView rows. Each row shows the offer name with its first
 * letter capitalized and a buy button that passes that offer to onBuyClick. Its image comes from
 * the offer's extras image URL, or from defaultLogo when that URL is absent.
 */
package com.dravoro.apiomniapps.modules.giftCards.purchasable

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.utils.ImageUtils
import com.dravoro.mobilesdk.models.offers.Offer
import com.dravoro.mobilesdk.utilities.CCUtils

import kotlin.text.capitalize

class RVPurchasableGiftCardsAdapter(
    private val context: Context,
    private val giftCards: List<Offer>,
    private val defaultLogo: String?,
    private val onBuyClick: (((Offer) -> Unit))
) : RecyclerView.Adapter<PurchasableGiftCardViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): PurchasableGiftCardViewHolder {
        // Inflates with attachToRoot false, because RecyclerView attaches the row itself.
        return PurchasableGiftCardViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_purchasable_gift_card, parent, false
            )
        )
    }

    override fun getItemCount(): Int {
        // Counts the list given at construction; the adapter never replaces it.
        return giftCards.size
    }

    override fun onBindViewHolder(holder: PurchasableGiftCardViewHolder, position: Int) {
        val giftCard = giftCards[position]
        // capitalize upper-cases only the first character, so "gift card" becomes "Gift card".
        holder.tvName.text = giftCard.name.capitalize()
        // The listener is set again on every bind, so a recycled holder reports the offer now at
        // this position.
        holder.btnBuyIt.setOnClickListener {
            onBuyClick(giftCard)
        }
        (giftCard.extras?.imageUrl ?: "").let {
            if (!CCUtils.isStringEmpty(it)) {
                ImageUtils.loadImage(context, it, holder.imageView)
            } else if (!CCUtils.isStringEmpty(defaultLogo)) {
                ImageUtils.loadImage(context, defaultLogo!!, holder.imageView)
            }
        }

    }

}
