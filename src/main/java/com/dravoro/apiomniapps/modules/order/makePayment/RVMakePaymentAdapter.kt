/*
 * Binds stored payment methods to rows showing holder, card type, expiry and last digits, and
 * flags the default one. Rows pass their method to caller-supplied delete and make-default
 * callbacks, and the adapter changes no data itself.
 */
package com.dravoro.apiomniapps.modules.order.makePayment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.models.payments.PaymentMethod
import com.dravoro.mobilesdk.utilities.CCUtils

class RVMakePaymentAdapter(
    private val context: Context?,
    private val paymentMethods: List<PaymentMethod>?,
    private val onDelete: (paymentMethod: PaymentMethod) -> Unit,
    private val onMakeDefault: (paymentMethod: PaymentMethod) -> Unit,
) : RecyclerView.Adapter<MakePaymentViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MakePaymentViewHolder {
        return MakePaymentViewHolder(
            LayoutInflater.from(context).inflate(R.layout.item_make_payment, parent, false),
        )
    }

    /**
     * The list must be non-null even though its type allows null, because a null list throws here.
     */
    override fun getItemCount() = paymentMethods!!.size

    override fun onBindViewHolder(holder: MakePaymentViewHolder, position: Int) {
        val paymentMethod = paymentMethods?.get(position)
        holder.tvName.text = paymentMethod?.cardInfo?.holderName
        holder.tvCardType.text = paymentMethod?.tenderName?.capitalize()

        if (!CCUtils.isStringEmpty(paymentMethod?.cardInfo?.displayExpiry()))
            holder.tvExpireDate.text =
                "Expiry: ${paymentMethod?.cardInfo?.displayExpiry()}"
        // A missing endingIn is shown as "ending with XXXX".
        holder.tvEndingWith.text =
            "ending with ${paymentMethod?.endingIn ?: "XXXX"}"
        // Exactly one of the Active label and the make-default action is visible: a default method
        // shows Active, and any other method shows the action.
        if (paymentMethod?.isDefault == true) {
            holder.tvActive.visibility = View.VISIBLE
            holder.tvMakeDefault.visibility = View.GONE
        } else {
            holder.tvActive.visibility = View.GONE
            holder.tvMakeDefault.visibility = View.VISIBLE
        }
        // Listeners are reset on every bind, so a recycled row always reports the method it
        // currently shows.
        holder.tvMakeDefault.setOnClickListener {
            paymentMethod?.let { method -> onMakeDefault(method) }
        }
        holder.btnDelete.setOnClickListener {
            paymentMethod?.let { method -> onDelete(method) }
        }
    }
}
