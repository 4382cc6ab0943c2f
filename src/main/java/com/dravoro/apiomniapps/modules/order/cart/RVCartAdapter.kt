/*
 * Binds cart order items to rows inflated from item_cart, filling name, quantity, totals, modifier
 * and discount columns, net total and an unavailable marker. Each row's buttons and background
 * hand the bound OrderItem and the holder's position to the callbacks given by the owner, which
 * must update the list and refresh this adapter itself. Availability is read from CCOrderManager's
 * shared unavailable-id set on each bind, so a changed set only shows after the rows are rebound.
 */
package com.dravoro.apiomniapps.modules.order.cart

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.utils.CurrencyUtils
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.order.OrderItem

class RVCartAdapter(
    private val items: List<OrderItem>,
    private val onQuantityIncrement: (OrderItem, Int) -> Unit,
    private val onQuantityDecrement: (OrderItem, Int) -> Unit,
    private val onItemSelected: (OrderItem, Int) -> Unit,
    private val onItemDelete: (orderItem: OrderItem, position: Int) -> Unit
) : RecyclerView.Adapter<CartViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CartViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_cart, parent, false)
        return CartViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: CartViewHolder, position: Int) {
        val item = items[position]
        holder.tvName.text = item.item.name

        // Only per_unit items show displayQuantity as it is; every other pricing type passes it
        // through toInt before display.
        if (item.item.pricingType == "per_unit") {
            holder.tvQuantity.text = item.displayQuantity().toString()
        } else {
            holder.tvQuantity.text = item.displayQuantity().toInt().toString()
        }

        holder.tvTotal.text = "$" + item.displayTotal()
        // Show unavailable text if needed
        if (!isItemAvailable(items[position].item.id)) {
            holder.tvUnavailable.visibility = View.VISIBLE
        }else{
            holder.tvUnavailable.visibility = View.INVISIBLE
        }
        // Collect modifiers
        val modifiersInfo = getModifiersInfo(item)

        holder.tvModifiersNames.text = modifiersInfo.first  // Modifier names
        holder.tvModifiersPrices.text = modifiersInfo.second // Modifier prices

        // An empty names string means the item has no applied modifiers, so both columns are
        // hidden together to keep names and prices aligned.
        if(modifiersInfo.first.isEmpty()){
            holder.tvModifiersNames.visibility = View.GONE
            holder.tvModifiersPrices.visibility = View.GONE
        }else{
            holder.tvModifiersNames.visibility = View.VISIBLE
            holder.tvModifiersPrices.visibility = View.VISIBLE
        }

        // Discount views are hidden when lineItem is null or has no discount names; their text is
        // still set below in either case.
        val discountNames = item.lineItem?.discountsName()
        if(discountNames.isNullOrEmpty()){
            holder.tvDiscountsName.visibility = View.GONE
            holder.tvDiscountsPrice.visibility = View.GONE
        }else{
            holder.tvDiscountsName.visibility = View.VISIBLE
            holder.tvDiscountsPrice.visibility = View.VISIBLE
        }
        holder.tvDiscountsName.text = item.lineItem?.discountsName() ?: ""
        val discounts = item.lineItem?.discountsPrice()
        holder.tvDiscountsPrice.text = "($discounts)"

        // Set click events
        holder.btnIncrement.setOnClickListener { onQuantityIncrement(item, holder.adapterPosition) }
        // Each listener captures the item from this bind but reads adapterPosition only when
        // clicked, so the position follows later moves while the item stays the one bound here.
        holder.btnDecrement.setOnClickListener { onQuantityDecrement(item, holder.adapterPosition) }
        holder.btnDelete.setOnClickListener { onItemDelete(item, holder.adapterPosition) }
        holder.background.setOnClickListener { onItemSelected(item, holder.adapterPosition) }

        // The net total row shows only when lineItem exists and returns a non-empty net total.
        if(item.lineItem?.displayNetTotal().isNullOrEmpty()){
            holder.tvNetTotal.visibility = View.GONE
        }else{
            holder.tvNetTotal.visibility = View.VISIBLE
            holder.tvNetTotal.text = "$" + item.lineItem?.displayNetTotal()
        }
    }

    /**
     * Builds two parallel newline-joined columns so each modifier's name and price sit on the same
     * line, e.g. modifiers A and B give names "A\nB" with prices in the same order, each converted
     * from cents by CurrencyUtils.
     */
    private fun getModifiersInfo(orderItem: OrderItem): Pair<String, String> {
        var modifiersNames = ""
        var modifiersPrices = ""

        val modifiers = orderItem.appliedModifiers
        modifiers.forEach { modifier ->
            modifiersNames += modifier.name + "\n"
            modifiersPrices += "$" + CurrencyUtils.convertCentsToDollar(modifier.price.toString()) + "\n"
        }

        // Trimming only when something was appended matters, since substring with length minus one
        // on an empty string would throw.
        if (modifiersNames.isNotEmpty()) {
            // Trim the last newline character
            modifiersNames = modifiersNames.substring(0, modifiersNames.length - 1)
            modifiersPrices = modifiersPrices.substring(0, modifiersPrices.length - 1)
        }

        return Pair(modifiersNames, modifiersPrices)
    }

    /**
     * An item counts as available unless its id is in the order manager's unavailable id set.
     */
    private fun isItemAvailable(id: Long): Boolean {
        return !CCOrderManager.Companion.shared.orderUnavailableItemsIds.contains(id)
    }

}
