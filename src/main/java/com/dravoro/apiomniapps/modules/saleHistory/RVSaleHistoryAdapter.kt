/*
 * Binds SaleHistory records into item_sale_history rows. The constructor list becomes data;
 * updateData swaps it and redraws all rows, and each bind fills receipt number, account id,
 * purchase date and amount.
 */
package com.dravoro.apiomniapps.modules.saleHistory

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.utils.CurrencyUtils
import com.dravoro.apiomniapps.common.utils.DateUtil
import com.dravoro.mobilesdk.models.account.Account
import com.dravoro.mobilesdk.models.history.SaleHistory

class RVSaleHistoryAdapter(
    private val context: Context?,
    private val history: List<SaleHistory>?,
    private val mStore: Account?
) : RecyclerView.Adapter<SaleHistoryViewHolder>() {
    /**
     * Starts as the constructor list and is replaced wholesale by updateData.
     */
    private var data: List<SaleHistory>? = history

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SaleHistoryViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.item_sale_history, parent, false)
        return SaleHistoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: SaleHistoryViewHolder, position: Int) {
        val saleHistory: SaleHistory? = data?.get(position)

        holder.tvReceiptNo.text = saleHistory?.externalId.toString()
        holder.tvReceiptId.text = saleHistory?.accountId.toString()
        saleHistory?.saleDate?.let {
            // Parsed as yyyy-MM-dd HH:mm:ss and shown as abbreviated month, two-digit day and
            // year; a null saleDate leaves the text unchanged.
            val saleDate = DateUtil.getDateFromString(it, "yyyy-MM-dd HH:mm:ss")
            val dateText = DateUtil.formatted(saleDate, "MMM dd, yyyy")
            holder.tvPurchased.text = dateText
        }

        // A null record shows N/A; otherwise the cents total, 0 when absent, goes to CurrencyUtils
        // as a string and gets a $ prefix.
        val amount: Long = saleHistory?.totalAmount ?: 0L
        if (saleHistory == null) holder.tvAmountSpent.text = "N/A" else holder.tvAmountSpent.text =
            "$" + CurrencyUtils.convertCentsToDollar(amount.toString())
    }

    override fun getItemCount(): Int {
        return data!!.size
    }

    fun updateData(history: List<SaleHistory>?) {
        data = history
        notifyDataSetChanged()
    }
}
