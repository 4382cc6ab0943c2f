/*
 * Binds each saved card to a row with the holder name, tender name, expiry and last digits. Two
 * callbacks keep the actions apart: tapping the row calls viewPayment, and tapping Select calls
 * selectPaymentMethod. The marked card is read from CCOrderManager.shared.selectCreditCard on each
 * bind, so a new choice shows only after updateData redraws the rows.
 */
package com.dravoro.apiomniapps.modules.order.orderPaymentMethods.paymentMethods

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.modules.paymentMethods.PaymentMethodsViewHolder
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.payments.PaymentMethod

/** Saved credit cards the order can be paid with; the card selected in CCOrderManager is marked. */
class RVPaymentMethodsAdapter(
    private val context: Context?,
    private val paymentMethods: List<PaymentMethod>,
    private val viewPayment: (PaymentMethod) -> Unit,
    private val selectPaymentMethod: (PaymentMethod) -> Unit
) : RecyclerView.Adapter<PaymentMethodsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaymentMethodsViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_buy_club_card, parent, false)
        return PaymentMethodsViewHolder(view)
    }

    override fun getItemCount(): Int = paymentMethods.size

    override fun onBindViewHolder(holder: PaymentMethodsViewHolder, position: Int) {
        val paymentMethod = paymentMethods[position]

        holder.tvName.text = paymentMethod.cardInfo?.holderName ?: ""
        holder.tvCardType.text = paymentMethod.tenderName?.capitalize()

        // The expiry line is hidden when the card has no expiry text and shown again otherwise,
        // because holders are reused across cards.
        if (paymentMethod.cardInfo?.displayExpiry().isNullOrEmpty()) {
            holder.tvExpireDate.visibility = View.GONE
        } else {
            holder.tvExpireDate.visibility = View.VISIBLE
            holder.tvExpireDate.text = "Expiry: ${paymentMethod.cardInfo?.displayExpiry()}"
        }

        holder.tvEndingWith.text = "ending with ${paymentMethod.displayLastDigits()}"

        // Cards are not removed from this screen, only selected for the order
        holder.btnDelete.visibility = View.GONE

        val isSelected = CCOrderManager.shared.selectCreditCard?.id == paymentMethod.id
        // Cards are matched by id: the selected card shows the Selected label in place of the
        // Select link, and every other card shows only Select.
        if (isSelected) {
            holder.tvActive.visibility = View.VISIBLE
            holder.tvActive.text = "Selected"
            holder.tvMakeDefault.visibility = View.GONE
        } else {
            holder.tvActive.visibility = View.GONE
            holder.tvMakeDefault.visibility = View.VISIBLE
            holder.tvMakeDefault.text = "Select"
        }

        holder.tvMakeDefault.setOnClickListener { selectPaymentMethod(paymentMethod) }
        // The Select link has its own listener, so a tap on it is handled there and does not reach
        // the row's listener.
        holder.itemView.setOnClickListener { viewPayment(paymentMethod) }
    }

    /** Redraws the rows after the selected payment source changed. */
    fun updateData() {
        notifyDataSetChanged()
    }
}
