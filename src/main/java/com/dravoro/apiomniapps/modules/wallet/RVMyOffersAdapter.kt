/*
 * Shows the user's offers as a clickable list, one row per offer with its name, expiry text and
 * image. The tapped offer is passed back to the caller through onClick.
 */
package com.dravoro.apiomniapps.modules.wallet

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.utils.ImageUtils
import com.dravoro.mobilesdk.models.offers.Offer

class RVMyOffersAdapter(
    private val context: Context?,
    private val offers: List<Offer>?,
    private val onClick: (Offer) -> Unit
) : RecyclerView.Adapter<MyOffersViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyOffersViewHolder {
        // Inflation uses the adapter's own context rather than the parent's.
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_wallet_my_offer, parent, false)
        return MyOffersViewHolder(itemView)
    }

    override fun getItemCount(): Int = offers?.size!!

    override fun onBindViewHolder(holder: MyOffersViewHolder, position: Int) {
        // The offer is nullable here only because the list itself is typed as nullable. The click
        // handler skips the callback when it is null.
        val offer = offers?.get(position)

        /* Offer Title */
        holder.tvOfferTitle.text = offer?.name

        /* Expires */
        holder.tvExpireDate.text = "Expiry: ${offer?.displayAvailableTill() ?: "N/A" }"

        /* Display Offer Logo */
        offer?.let {
            // The image is loaded only when both the URL and the context are present. Otherwise
            // the row keeps whatever image it already had.
            if (it.imageUrl != null && context != null){
                ImageUtils.loadImage(context, it.imageUrl!!, holder.imgMyOffer)
            }
        }

        /* Click Handle */
        holder.llMyOffers.setOnClickListener { offer?.let(onClick) }
    }

}
