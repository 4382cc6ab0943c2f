/*
 * Shows a fixed list of order line items as receipt rows, reusing the checkout row layout and
 * holder. Each row shows a title, a dollar-prefixed total and, when the item has a discount name,
 * that name with a parenthesised discount price.
 */
package com.dravoro.apiomniapps.modules.order.receipt

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.modules.order.checkout.OrderDetailViewHolder
import com.dravoro.mobilesdk.models.order.OrderLineItem

class RVReceiptAdapter(private val items: List<OrderLineItem>) :
    RecyclerView.Adapter<OrderDetailViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderDetailViewHolder {
        // The view is not attached here because RecyclerView adds it to the parent itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_order_detail, parent, false)
        return OrderDetailViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: OrderDetailViewHolder, position: Int) {
        val item: OrderLineItem = items[position]
        val quantity: String = item.displayQuantity()

        // Surcharge rows show the name alone, while other rows put the quantity first, so quantity
        // "2" and name "Latte" give "2x Latte".
        if (item.isSurcharge()) {
            holder.tvItemTitle.setText(item.displayName().toString())
            holder.tvItemPrice.setText("$" + item.displayTotal())
        } else {
            val quantityText = quantity.toString() + "x "
            holder.tvItemTitle.setText(quantityText + item.displayName())
            holder.tvItemPrice.setText("$" + item.displayTotal())
        }
        if (!item.discountsName().isNullOrEmpty()){
            // Recycled holders may have the discount views hidden from a previous item
            holder.tvDiscountName.visibility = View.VISIBLE
            holder.tvDiscountPrice.visibility = View.VISIBLE
            holder.tvDiscountName.setText(item.discountsName())
            holder.tvDiscountPrice.setText("(" + item.discountsPrice() + ")")
        }else{
            // Both discount views are hidden here so a recycled holder does not keep showing a
            // previous item's discount.
            holder.tvDiscountName.visibility = View.GONE
            holder.tvDiscountPrice.visibility = View.GONE
        }
    }
}
