/*
 * Binds a list of payment methods to rows inflated from item_buy_club_card, showing the holder
 * name, tender name, expiry, last digits and whether the method is the default. Taps on the
 * make-default and delete controls hand the bound PaymentMethod to the caller's lambdas. The
 * adapter itself never edits the list.
 */
package com.dravoro.apiomniapps.modules.giftCards.buy

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.models.payments.PaymentMethod
import com.dravoro.mobilesdk.utilities.CCUtils

class RVBuyGiftCardAdapter(
    private val context: Context?,
    private val paymentMethods: List<PaymentMethod>?,
    private val onDelete: (paymentMethod: PaymentMethod) -> Unit,
    private val onMakeDefault: (paymentMethod: PaymentMethod) -> Unit,
) :
    RecyclerView.Adapter<BuyGiftCardViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BuyGiftCardViewHolder {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.item_buy_club_card, parent, false)
        return BuyGiftCardViewHolder(view)
    }

    /**
     * The count comes straight from the list given at construction, so that list must be non-null
     * before the RecyclerView asks for its size.
     */
    override fun getItemCount(): Int {
        return paymentMethods!!.size
    }

    override fun onBindViewHolder(holder: BuyGiftCardViewHolder, position: Int) {
        val paymentMethod = paymentMethods?.get(position)
        holder.tvName.text = paymentMethod?.cardInfo?.holderName
        holder.tvCardType.text = paymentMethod?.tenderName?.capitalize()

        val expiryDate: String? = paymentMethod?.cardInfo?.displayExpiry()

        // The expiry row is shown only when CCUtils.isStringEmpty reports the text as non-empty;
        // otherwise it is GONE so it takes no space.
        if (!CCUtils.isStringEmpty(expiryDate)) {
            holder.tvExpireDate.visibility = View.VISIBLE
            holder.tvExpireDate.text = "Expiry: ${paymentMethod?.cardInfo?.displayExpiry()}"
        } else {
            holder.tvExpireDate.visibility = View.GONE
        }

        // For example, an ending of 1234 reads "ending with 1234", while a null method or a null
        // ending reads "ending with XXXX".
        holder.tvEndingWith.text = "ending with ${paymentMethod?.getEndingIn() ?: "XXXX"}"

        // Both branches set both views because rows are recycled; a row reused from a default card
        // would otherwise keep its Active badge.
        if (paymentMethod?.isDefault() == true) {
            holder.tvActive.visibility = View.VISIBLE
            holder.tvMakeDefault.visibility = View.GONE
        } else {
            holder.tvActive.visibility = View.GONE
            holder.tvMakeDefault.visibility = View.VISIBLE
        }

        // Listeners are reattached on every bind so each one captures the method at this position,
        // not one from a row bound earlier.
        holder.tvMakeDefault.setOnClickListener {
            paymentMethod?.let { onMakeDefault.invoke(it) }
        }

        holder.btnDelete.setOnClickListener {
            paymentMethod?.let {
                onDelete.invoke(it)
            }
        }
    }

}
