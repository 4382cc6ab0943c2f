/*
 * Shows offers as rows of buyable club cards in a RecyclerView, filling each row with title,
 * description, validity, price and image. Validity is spelled out from a month count, the price
 * comes from a value in cents, and the image is the offer's own or else the store account's logo.
 * The buy button in each row passes that row's offer to the caller's onBuyIt callback. updateData
 * swaps in a new list and redraws every row.
 */
package com.dravoro.apiomniapps.modules.clubCards.purchasable

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.utils.CurrencyUtils
import com.dravoro.apiomniapps.common.utils.ImageUtils
import com.dravoro.mobilesdk.models.account.Account
import com.dravoro.mobilesdk.models.offers.Offer
import com.dravoro.mobilesdk.utilities.CCUtils

class RVPurchasableClubCardsAdapter(private val context: Context?, private val offers: List<Offer>?, private val mStore: Account?, private val onBuyIt: (Offer) -> Unit
) : RecyclerView.Adapter<PurchasableClubCardsViewHolder>() {
    /**
     * Starts as the constructor's offers list and is replaced by updateData; every count and bind
     * reads from it.
     */
    private var data: List<Offer>?

    init {
        this.data = offers
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PurchasableClubCardsViewHolder {
        val v: View = LayoutInflater.from(context).inflate(R.layout.item_purchasable_club_card, parent, false)
        return PurchasableClubCardsViewHolder(v)
    }

    override fun getItemCount(): Int {
        // The list must be non-null here, since the !! throws NullPointerException on a null list.
        return data?.size!!
    }

    // binds the offer data to the row views
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: PurchasableClubCardsViewHolder, position: Int) {
        val offer: Offer? = data?.get(position)

        // set club card title
        holder.tvClubCardTitle.text = offer?.name

        // set description of the club card
        holder.tvDescription.text = offer?.description ?: ""

        // Set validity of club card

        val validUpto = offer?.extras?.validUpto ?: 0
        val validitySummary = AppUtils.convertMonthsToYears(validUpto)
        var validityText = ""

        // Check for years
        if (validitySummary.first > 0) {
            // The pair is read as (years, months); the trailing space after the years part keeps
            // the parts apart, so 2 and 1 give "2 Years 1 Month", and 0 and 0 leave the text
            // empty.
            validityText += if (validitySummary.first > 1) {
                "${validitySummary.first} Years "
            } else {
                "${validitySummary.first} Year "
            }
        }
        // Check for months
        if (validitySummary.second > 0) {
            validityText += if (validitySummary.second > 1) {
                "${validitySummary.second} Months"
            } else {
                "${validitySummary.second} Month"
            }
        }
        holder.tvMonth.text = validityText


        // set card balance
        val renewablePrice: Long? = offer?.extras?.renewablePrice
        val price = renewablePrice ?: 0
        // Only a missing price shows N/A; a price of 0 cents is still formatted as an amount.
        if (renewablePrice == null) {
            holder.tvBalance.text = "N/A"
        } else {
            // The escaped \$ puts a literal dollar sign before the amount converted from cents.
            holder.tvBalance.text = "\$${CurrencyUtils.convertCentsToDollar(price.toString())}"
        }

        if (!CCUtils.isStringEmpty(offer?.extras?.imageUrl)){
            context?.let { ImageUtils.loadImage(it, offer?.extras?.imageUrl, holder.imgClubCard) }
        }else{
            // With no logo or no context, no image is loaded and the view keeps whatever it showed
            // before.
            mStore?.extras?.general?.logo?.let { context?.let { ctx -> ImageUtils.loadImage(ctx, mStore!!.extras?.general?.logo!!, holder.imgClubCard) } }
        }

        // handle buy it button
        holder.btnBuyIt.setOnClickListener {
            if (offer != null) {
                onBuyIt(offer)
            }
        }
        // Only descriptions over 30 characters get the two-line collapse with white More and Less
        // toggles.
        if ((offer?.description?.length ?: 0) > 30) {
            holder.tvDescription.setShowingLine(2)
            holder.tvDescription.addShowMoreText("More")
            holder.tvDescription.addShowLessText("Less")
            holder.tvDescription.setShowMoreColor(Color.WHITE)
            holder.tvDescription.setShowLessTextColor(Color.WHITE)
        }
    }

    /**
     * Function to update adapter data
     *
     * @param offers list of offers
     */
    fun updateData(offers: List<Offer>?) {
        this.data = offers
        // Redraws all rows, since the whole list reference is replaced at once.
        notifyDataSetChanged()
    }

}
