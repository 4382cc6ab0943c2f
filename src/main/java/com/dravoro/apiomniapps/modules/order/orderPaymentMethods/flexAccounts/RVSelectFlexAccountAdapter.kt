/*
 * Binds each flexible account to a row with its offer name, balance and a use button. A tap only
 * passes the account to onUseIt. The selection is read from
 * CCOrderManager.shared.selectedFlexAccount on each bind, so rows show a new choice only after
 * updateData redraws them.
 */
package com.dravoro.apiomniapps.modules.order.orderPaymentMethods.flexAccounts

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.utils.CurrencyUtils
import com.dravoro.apiomniapps.modules.order.selectFlexAccount.SelectFlexAccountViewHolder
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.FlexAccount

/** Flexible accounts the order can be paid with; the one selected in CCOrderManager is marked. */
class RVSelectFlexAccountAdapter(
    private val context: Context?,
    private val flexAccounts: List<FlexAccount>,
    private val onUseIt: (FlexAccount) -> Unit
) : RecyclerView.Adapter<SelectFlexAccountViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectFlexAccountViewHolder {
        val itemView = LayoutInflater
            .from(context)
            .inflate(R.layout.item_select_flex, parent, false)

        return SelectFlexAccountViewHolder(itemView)
    }

    override fun getItemCount() = flexAccounts.size

    override fun onBindViewHolder(holder: SelectFlexAccountViewHolder, position: Int) {
        val flexAccount = flexAccounts[position]
        holder.tvTitle.text = flexAccount.offerName.toString()
        // A missing balance reads N/A; otherwise the balance goes through
        // CurrencyUtils.convertCentsToDollar with a dollar sign in front.
        if (flexAccount.balance == null) {
            holder.tvAmount.text = "N/A"
        } else {
            holder.tvAmount.text = "$" + CurrencyUtils.convertCentsToDollar(flexAccount.balance.toString())
        }

        // Rows are matched by id: the selected one reads Selected and its button is disabled,
        // while every other row reads Use It.
        val isSelected = CCOrderManager.shared.selectedFlexAccount?.id == flexAccount.id
        holder.btnUseIt.text = if (isSelected) "Selected" else "Use It"
        holder.btnUseIt.isEnabled = !isSelected

        holder.btnUseIt.setOnClickListener {
            onUseIt(flexAccount)
        }
    }

    /** Redraws the rows after the selected payment source changed. */
    fun updateData() {
        notifyDataSetChanged()
    }
}
