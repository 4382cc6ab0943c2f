/*
 * Shows a fixed list of eligible offers as rows, inflating one item layout per holder and filling
 * it on bind. Each row shows the name, the description or a placeholder, the points cost and an
 * image. A use button appears only for usable offers, and its click hands that offer to the
 * callback.
 */
package com.dravoro.apiomniapps.modules.order.applyReward

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.utils.ImageUtils
import com.dravoro.mobilesdk.models.offers.Offer

class RVEligibleOffersAdapter(
    private val context: Context,
    private val offers: List<Offer>,
    private val onUseIt: (Offer) -> Unit
) : RecyclerView.Adapter<EligibleOfferViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EligibleOfferViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_eligible_offer, parent, false)
        return EligibleOfferViewHolder(view)
    }

    override fun getItemCount(): Int {
        return offers.size
    }

    override fun onBindViewHolder(holder: EligibleOfferViewHolder, position: Int) {
        val offer = offers[position]
        holder.tvName.text = offer.name
        holder.tvDescription.text = if (offer.description.isNullOrEmpty()) "No Description" else offer.description
        holder.tvPoints.text = "${offer.extras.pointsToRedeem} Points"
        offer.extras.imageUrl?.let { ImageUtils.loadImage(context, it, holder.imageView) }
        // Only a canUse value of exactly 1 shows the button; any other value, such as 0, hides it
        // and removes its space.
        if (offer.canUse == 1) {
            holder.btnUse.visibility = View.VISIBLE
        } else {
            holder.btnUse.visibility = View.GONE
        }
        // The listener is set on every bind, so a recycled holder's button reports the offer at
        // its current position.
        holder.btnUse.setOnClickListener { onUseIt(offer) }
    }
}
