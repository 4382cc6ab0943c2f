package com.dravoro.apiomniapps.modules.promos

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.utils.ImageUtils
import com.dravoro.mobilesdk.models.account.Account
import com.dravoro.mobilesdk.models.offers.Offer

/**
 * Adapter for the RecyclerView displaying promotions.
 *
 * @param context The context where the adapter is used.
 * @param mData The list of promotions offers.
 * @param mStore The store information.
 * @param onClick The click listener for handling item clicks.
 */
class RVPromotionsAdapter(private val context: Context?, private val mData: List<Offer>?,
                          private val mStore: Account?,
                          private val onClick: (Offer) -> Unit,) : RecyclerView.Adapter<PromotionsViewHolder>() {

    /**
     * This starts as the constructor list. updateData replaces it with the list it is given, which
     * is not copied.
     */
    private var data: List<Offer>? = mData

    /**
     * Creates a new ViewHolder when needed.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PromotionsViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_promotions, parent, false)
        return PromotionsViewHolder(view)
    }

    /**
     * Returns the total number of items in the dataset.
     */
    override fun getItemCount(): Int {
        // A null list throws here, so a non-null list must always be given.
        return data?.size!!
    }

    /**
     * Binds data to the ViewHolder for a specific position in the list.
     */
    @SuppressLint("CheckResult")
    override fun onBindViewHolder(holder: PromotionsViewHolder, position: Int) {

        val promotionsItem = data?.get(position)

        holder.getTvName().text = promotionsItem?.name

        // A missing image may come as the text "null"; then the store logo is shown instead
        if(promotionsItem?.extras?.imageUrl != "null" && promotionsItem?.extras?.imageUrl != null) {

            if(context != null) {
                ImageUtils.loadImage(context, promotionsItem?.extras?.imageUrl!!, holder.getImgPromotion())
            }

        } else if(mStore?.extras?.general?.logo != null) {

            if(context != null) {
                ImageUtils.loadImage(context, mStore?.extras?.general?.logo!!, holder.getImgPromotion())
            }

        }

        // The listener captures this bind's item, so a recycled row reports its current offer.
        holder.getLlPromotions().setOnClickListener {
            if (promotionsItem != null) {
                onClick(promotionsItem)
            }
        }

    }

    fun updateData(mData: List<Offer>?) {
        data = mData
        // The whole list is swapped, so every visible row rebinds, not just the changed ones.
        notifyDataSetChanged()
    }

}
