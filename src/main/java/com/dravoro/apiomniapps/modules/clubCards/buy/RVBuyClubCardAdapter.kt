package com.dravoro.apiomniapps.modules.clubCards.buy

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.models.payments.PaymentMethod
import com.dravoro.mobilesdk.utilities.CCUtils

class RVBuyClubCardAdapter(
    private val context: Context?,
    private val paymentMethods: List<PaymentMethod>?,
    private val onDelete: (data: PaymentMethod) -> Unit,
    private val onMakeDefault: (data: PaymentMethod) -> Unit,
) :
    RecyclerView.Adapter<BuyClubCardViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BuyClubCardViewHolder {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.item_buy_club_card, parent, false)
        return BuyClubCardViewHolder(view)
    }

    override fun getItemCount(): Int {
        return paymentMethods!!.size
    }

    override fun onBindViewHolder(holder: BuyClubCardViewHolder, position: Int) {
        val data = paymentMethods?.get(position)
        holder.tvName.text = data?.cardInfo?.holderName
        holder.tvCardType.text = data?.tenderName?.capitalize()

        val expiryDate: String? = data?.cardInfo?.displayExpiry()

        if (!CCUtils.isStringEmpty(expiryDate)) {
            holder.tvExpireDate.visibility = View.VISIBLE
            holder.tvExpireDate.text = "Expiry: ${data?.cardInfo?.displayExpiry()}"
        } else {
            holder.tvExpireDate.visibility = View.GONE
        }

        holder.tvEndingWith.text = "ending with ${data?.getEndingIn() ?: "XXXX"}"

        if (data?.isDefault() == true) {
            holder.tvActive.visibility = View.VISIBLE
            holder.tvMakeDefault.visibility = View.GONE
        } else {
            holder.tvActive.visibility = View.GONE
            holder.tvMakeDefault.visibility = View.VISIBLE
        }

        holder.tvMakeDefault.setOnClickListener {
            data?.let { onMakeDefault.invoke(it) }
        }

        holder.btnDelete.setOnClickListener {
            data?.let {
                onDelete.invoke(it)
            }
        }
    }

}
