/*
 * Lists redeemable rewards, one row per offer, showing its name, the points it costs and an image.
 * Taps are reported through onClick. When an offer has no usable image URL, the row falls back to
 * the logo from the store account passed in, so the account is read only for that fallback.
 */
package com.dravoro.apiomniapps.modules.wallet

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.utils.ImageUtils
import com.dravoro.mobilesdk.models.account.Account
import com.dravoro.mobilesdk.models.offers.Offer

/**
 * mStore may be null. In that case, rows without their own image get no picture.
 */
class RVRewardsAdapter(
    private val context: Context?,
    private val mData: List<Offer>?,
    private val mStore: Account?,
    private val onClick: (Offer) -> Unit
): RecyclerView.Adapter<RewardsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RewardsViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_wallet_reward, parent, false)
        return RewardsViewHolder(itemView)
    }

    override fun getItemCount(): Int = mData?.size!!

    override fun onBindViewHolder(holder: RewardsViewHolder, position: Int) {
        val reward = mData?.get(position)

        /* Reward Name */
        holder.tvRewardName.text = reward?.name

        /* Points to Redeem */
        if (reward?.extras?.pointsToRedeem != null){
            // For example, a pointsToRedeem of 250 is shown as "250 Points".
            holder.tvPoints.text = "${reward.extras?.pointsToRedeem} Points"
        }else{
            // A missing points value is displayed as "0 Points".
            holder.tvPoints.text = "0 Points"
        }

        /* Offer Image, falling back to the store logo */
        if (reward?.extras?.imageUrl != null && reward?.extras?.imageUrl != "null"){
            // Only null and the text "null" fall through to the logo; an empty string is passed on
            // to the loader as a URL.
            if (context != null){
                ImageUtils.loadImage(context, reward?.extras?.imageUrl!!, holder.imgReward)
            }
        }else{
            // The fallback needs both the store's logo and a context. If either is missing, no
            // image is loaded.
            if (mStore?.extras?.general?.logo != null && context != null)
                ImageUtils.loadImage(context, mStore.extras?.general?.logo!!, holder.imgReward)
        }

        /* OnClick Handle */
        holder.llReward.setOnClickListener { reward?.let(onClick) }
    }
}
