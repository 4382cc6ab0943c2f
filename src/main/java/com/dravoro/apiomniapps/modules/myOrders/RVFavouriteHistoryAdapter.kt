package com.dravoro.apiomniapps.modules.myOrders

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.interfaces.OrderHistoryCallback
import com.dravoro.apiomniapps.common.utils.CurrencyUtils
import com.dravoro.apiomniapps.common.utils.DateUtil
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.models.account.Account
import com.dravoro.mobilesdk.models.history.SaleHistory
import com.dravoro.mobilesdk.utilities.DateTimeUtil

class RVFavouriteHistoryAdapter(
    private val context: Context?,
    private val history: List<SaleHistory>,
    private val stores: ArrayList<Account>,
    private val callback: OrderHistoryCallback
) : RecyclerView.Adapter<HistoryFavouriteViewHolder>() {

    private var data: List<SaleHistory> = history

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryFavouriteViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_order_history, parent, false)
        return HistoryFavouriteViewHolder(view)
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: HistoryFavouriteViewHolder, position: Int) {
        val orderHistory = data[position]

        // Sale date comes in UTC
        val saleDate = DateTimeUtil.getLocalDateFromUTC(orderHistory.saleDate, "yyyy-MM-dd HH:mm:ss")
        holder.tvDateTime.text = if (saleDate != null) DateUtil.formatted(saleDate, "MMM dd, yyyy hh:mm a") else ""

        holder.tvOrderItems.text = orderHistory.extra?.orderExtras?.lineItems
            ?.mapNotNull { it.displayName() }
            ?.joinToString(", ") ?: ""

        val store = stores.firstOrNull { it.id == orderHistory.accountId }
            ?: CCAppManager.shared().selectedStore?.takeIf { it.id == orderHistory.accountId }
        holder.tvStoreName.text = store?.displayName ?: ""

        holder.tvTotal.text = "$" + CurrencyUtils.convertCentsToDollar(orderHistory.totalAmount.toString())

        holder.btnFavourite.setImageResource(android.R.drawable.btn_star_big_on)
        holder.btnFavourite.setOnClickListener { callback.makeUnFavCallback(orderHistory) }
        holder.btnReOrder.setOnClickListener { callback.onReOrderCallback(orderHistory) }
    }

    fun updateData(history: List<SaleHistory>) {
        data = history
        notifyDataSetChanged()
    }
}
