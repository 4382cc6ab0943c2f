/*
 * Binds a fixed list of flex accounts to rows inflated from item_flex, filling in each row's title
 * and formatted balance.
 */
package com.dravoro.apiomniapps.modules.flexAccounts

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.utils.CurrencyUtils
import com.dravoro.mobilesdk.models.FlexAccount

class RVFlexAccountAdapter(
    private val context: Context,
    private val flexAccounts: List<FlexAccount>
) :  RecyclerView.Adapter<FlexAccountViewHolder>() {

    private var data: List<FlexAccount>? = flexAccounts

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FlexAccountViewHolder {
        val item = LayoutInflater.from(context).inflate(R.layout.item_flex, parent, false)
        return FlexAccountViewHolder(item)
    }

    override fun getItemCount(): Int {
        // Throws IllegalStateException if data is null; data is set from a non-null list here, so
        // the count is the list size.
        return checkNotNull(data?.size)
    }

    override fun onBindViewHolder(holder: FlexAccountViewHolder, position: Int) {
        val model = data?.get(position)
        holder.tvTitle.text = "${model?.offerName}"

        if(model?.balance == null){
            holder.tvAmount.text = "N/A"
        }else{
            // The balance is treated as cents and converted by CurrencyUtils before the dollar
            // sign is added; a missing balance shows N/A.
            holder.tvAmount.text = "\$" + CurrencyUtils.convertCentsToDollar(model.balance.toString())
        }
    }
}
