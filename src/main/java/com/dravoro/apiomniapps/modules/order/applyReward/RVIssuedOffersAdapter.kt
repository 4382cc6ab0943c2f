/*
 * Shows a fixed list of offers as item_my_offer rows with name, expiry date, usage info and image.
 * Each bind decides whether the row's use button appears, and a tap on it hands that row's offer
 * to the onUseIt callback passed in by the caller.
 */
package com.dravoro.apiomniapps.modules.order.applyReward

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.utils.DateUtil
import com.dravoro.apiomniapps.common.utils.ImageUtils
import com.dravoro.mobilesdk.models.offers.Offer

class RVIssuedOffersAdapter(private val context: Context, private val offers: List<Offer>, private val onUseIt: (offer: Offer) -> Unit): RecyclerView.Adapter<IssuedOfferViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IssuedOfferViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_my_offer,  parent, false)
        return IssuedOfferViewHolder(view)
    }

    override fun getItemCount(): Int = offers.size

    override fun onBindViewHolder(holder: IssuedOfferViewHolder, position: Int) {
        val offer = offers[position]

        holder.tvName.text = offer.name
        // A null availableTill gives an empty string, so a recycled row never keeps the expiry
        // text of an offer it showed before.
        holder.tvExpiresOn.text = offer.availableTill?.let { availableTil ->
            "Expires On: ${DateUtil.formatted(availableTil, "MMM dd, yyyy")}"
        } ?: ""

        holder.tvUses.text = offer.displayUsageInfo()

        offer.imageUrl?.let { url ->
            ImageUtils.loadImage(context, url, holder.imageView)
        }

        // The button shows only when canUse is exactly 1 and the type is neither "Clubcard" nor
        // "Punchcard"; any other value hides it and removes its space.
        if (offer.canUse == 1 && offer.offerType != "Clubcard" && offer.offerType != "Punchcard") {
            holder.btnUse.visibility = View.VISIBLE
        } else {
            holder.btnUse.visibility = View.GONE
        }

        holder.btnUse.setOnClickListener {
            onUseIt.invoke(offer)
        }
    }
}
