/*
 * Shows a fixed list of order line items in a RecyclerView, inflating an item_order_detail row
 * into an OrderDetailViewHolder and filling it with quantity, name, total and an optional
 * discount.
 */
package com.dravoro.apiomniapps.modules.order.checkout

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.models.order.OrderLineItem

class RVOrderDetailAdapter(private val items: List<OrderLineItem>) :
    RecyclerView.Adapter<OrderDetailViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderDetailViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_order_detail, parent, false)

        return OrderDetailViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: OrderDetailViewHolder, position: Int) {
        val item = items[position]
        val quantity = item.displayQuantity()

        // A quantity of 2 and a name of Latte give "2x Latte".
        holder.tvItemTitle.text = "${quantity}x ${item.displayName()}"

        // The first $ is a literal dollar sign before the interpolated total, so a total rendered
        // as 4.50 shows as "$4.50".
        holder.tvItemPrice.text = "$${item.displayTotal()}"

        val discountName = item.discountsName()
        // Visibility is set in both branches because recycled rows keep their previous item's
        // state; a null or empty name hides the discount pair.
        if (discountName ==null || discountName.isEmpty()){
            holder.tvDiscountName.visibility = View.GONE
            holder.tvDiscountPrice.visibility = View.GONE
        }else{
            holder.tvDiscountName.visibility = View.VISIBLE
            holder.tvDiscountPrice.visibility = View.VISIBLE
            holder.tvDiscountName.text = item.discountsName()
            holder.tvDiscountPrice.text = "(${item.discountsPrice()})"
        }
    }
}
