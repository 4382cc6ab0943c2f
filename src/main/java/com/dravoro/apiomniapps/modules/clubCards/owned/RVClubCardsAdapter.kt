/*
 * Binds a nullable list of Offer into owned club card rows. Each row shows the name, loads the
 * image only when both the URL and the context are non-null, and shows an expiry line. A tap
 * anywhere on the row passes the offer to onClick.
 */
package com.dravoro.apiomniapps.modules.clubCards.owned

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.utils.ImageUtils
import com.dravoro.mobilesdk.models.offers.Offer

class RVClubCardsAdapter(
    private val context: Context?,
    private val offers: List<Offer>?,
    private val onClick: (clubCard: Offer) -> Unit
) : RecyclerView.Adapter<ClubCardViewHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClubCardViewHolder {
        val inflater = LayoutInflater.from(context)
        val v = inflater.inflate(R.layout.item_owned_club_card, parent, false)
        return ClubCardViewHolder(v)
    }

    override fun onBindViewHolder(holder: ClubCardViewHolder, position: Int) {
        // The position always comes from a range sized by getItemCount.
        val clubCard = offers?.get(position)
        holder.tvClubCardTitle.text = clubCard?.name
        clubCard?.imageUrl?.let {
            context?.let { ctx ->
                ImageUtils.loadImage(ctx, it, holder.imgClubCard)
            }
        }

        // Determine the text to display in tv_expire_date
        when {
            // The branches are checked in order, so renewable 0 wins. For example, renewable 0
            // with subscriptionCancelled 1 shows "Expires On:".
            clubCard?.renewable == 0 -> {
                holder.tvExpireDate.text = "Expires On: ${clubCard.displayAvailableTill() ?: "N/A"}"
            }
            clubCard?.subscriptionCancelled == 1 -> {
                holder.tvExpireDate.text = "Expires: ${clubCard.displayAvailableTill() ?: "N/A"}"
            }
            else -> {
                // A null offer also lands here and shows "Renew: N/A".
                holder.tvExpireDate.text = "Renew: ${clubCard?.displayAvailableTill() ?: "N/A"}"
            }
        }
        holder.llClubCard.setOnClickListener{
            // When the offer is null, a tap does nothing.
            clubCard?.let(onClick)
        }
    }

    override fun getItemCount(): Int {
        // offers must be non-null here, or the !! throws.
        return offers?.size!!
    }
}
