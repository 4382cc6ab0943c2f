/*
 * Binds a payment method list to card rows inflated from item_buy_club_card. Each row's Make
 * Default and delete taps go to callbacks that the owner supplies. The adapter keeps the list it
 * was constructed with and never changes it, so new data needs a new list passed in. A default
 * method shows the Active label in place of Make Default.
 */
package com.dravoro.apiomniapps.modules.paymentMethods

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.models.payments.PaymentMethod

class RVPaymentMethodsAdapter(
    private val context: Context?,
    private val paymentMethods: List<PaymentMethod>?,
    private val onDelete: (PaymentMethod) -> Unit,
    private val onMakeDefault: (PaymentMethod) -> Unit
) : RecyclerView.Adapter<PaymentMethodsViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaymentMethodsViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_buy_club_card, parent, false)
        return PaymentMethodsViewHolder(view)
    }
    override fun getItemCount(): Int = paymentMethods?.size!!
    override fun onBindViewHolder(holder: PaymentMethodsViewHolder, position: Int) {
        val paymentMethod = paymentMethods?.get(position)
        // If the item or its tenderName is null, the text becomes null and the view shows empty;
        // otherwise only the first letter is upper-cased, as in visa to Visa.
        holder.tvCardType.text = paymentMethod?.tenderName?.capitalize()

        // An empty expiry string hides the expiry view; a null cardInfo gives null, which does not
        // equal the empty string and takes the else branch.
        if(paymentMethod?.cardInfo?.displayExpiry() == ""){
            holder.tvExpireDate.visibility=View.GONE
        }else{
            holder.tvExpireDate.text = "Expiry: ${paymentMethod?.cardInfo?.displayExpiry()}"
        }

        holder.tvEndingWith.text = "ending with ${paymentMethod?.displayLastDigits()}"

        // Show "Active" if it's the default, otherwise show "Make Default"
        if (paymentMethod?.isDefault == true) {
            holder.tvActive.visibility = View.VISIBLE
            holder.tvMakeDefault.visibility = View.GONE
        } else {
            holder.tvActive.visibility = View.GONE
            holder.tvMakeDefault.visibility = View.VISIBLE
        }

        // Each listener captures this position's item, so rebinding a recycled holder replaces it
        // with the new row's item.
        holder.tvMakeDefault.setOnClickListener { paymentMethod?.let { onMakeDefault(it) } }
        holder.btnDelete.setOnClickListener { paymentMethod?.let { onDelete(it) } }
    }

}
