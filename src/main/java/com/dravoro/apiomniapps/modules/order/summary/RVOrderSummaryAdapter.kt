/*
 * Binds each OrderLineItem to one summary row. The top line shows the quantity and name, for
 * example "2x Latte", next to the line subtotal. The applied modifiers appear as two aligned
 * columns, names and prices. A discount row appears with the price after discount. Every optional
 * view is set to GONE or VISIBLE on each bind, because recycled holders still show whatever the
 * previous item left in them.
 */
package com.dravoro.apiomniapps.modules.order.summary

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.utils.CurrencyUtils
import com.dravoro.mobilesdk.models.order.OrderLineItem

class RVOrderSummaryAdapter(private val items: List<OrderLineItem>) :
    RecyclerView.Adapter<OrderSummaryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderSummaryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_order_summary, parent, false)
        return OrderSummaryViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: OrderSummaryViewHolder, position: Int) {
        val item = items[position]

        holder.tvName.text = "${item.displayQuantity()}x ${item.displayName()}"
        holder.tvSubtotal.text = "$" + item.displayTotal()

        // Modifiers: one name per line, with its price on the same line of the second column
        var modifiersNames = ""
        var modifiersPrices = ""
        // Each modifier adds one line to both strings, so row n of the names column matches row n
        // of the prices column. Modifier prices are in cents and are converted to dollars one by
        // one. A null or empty list leaves both strings empty, which hides both columns below.
        item.appliedModifiers?.forEach { modifier ->
            modifiersNames += modifier.name + "\n"
            modifiersPrices += "$" + CurrencyUtils.convertCentsToDollar(modifier.price.toString()) + "\n"
        }
        if (modifiersNames.isEmpty()) {
            holder.tvModifiersNames.visibility = View.GONE
            holder.tvModifiersPrices.visibility = View.GONE
        } else {
            holder.tvModifiersNames.visibility = View.VISIBLE
            holder.tvModifiersPrices.visibility = View.VISIBLE
            // The trailing newline from the last modifier is removed so the column does not end
            // with a blank line.
            holder.tvModifiersNames.text = modifiersNames.trimEnd('\n')
            holder.tvModifiersPrices.text = modifiersPrices.trimEnd('\n')
        }

        // A discounted line shows the discount and the price after it
        val discountName = item.discountsName()
        // Both a null and an empty discount name hide the discount icon, description and net total
        // together.
        if (discountName.isNullOrEmpty()) {
            holder.tvDiscountedIcon.visibility = View.GONE
            holder.tvDiscountedDescription.visibility = View.GONE
            holder.tvTotal.visibility = View.GONE
        } else {
            holder.tvDiscountedIcon.visibility = View.VISIBLE
            holder.tvDiscountedDescription.visibility = View.VISIBLE
            holder.tvTotal.visibility = View.VISIBLE
            holder.tvDiscountedDescription.text = "$discountName (${item.discountsPrice()})"
            // Falls back to the plain display total when there is no net total, so the row never
            // shows "$null" from that call.
            holder.tvTotal.text = "$" + (item.displayNetTotal() ?: item.displayTotal())
        }
    }
}
