/*
 * Binds catalog items recommended from the cart into rows from item_recommendation, showing name,
 * discount badge, description or an out-of-stock note, price and an image. The image falls back
 * from the item's first channel image to the store's item image to the store logo. Tapping add
 * wraps the catalog item in a new OrderItem and passes it to onAddItem, leaving the caller to put
 * it into the order.
 */
package com.dravoro.apiomniapps.modules.order.cart.recommendation

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.utils.CurrencyUtils
import com.dravoro.apiomniapps.common.utils.ImageUtils
import com.dravoro.mobilesdk.models.account.Account
import com.dravoro.mobilesdk.models.catalog.Item
import com.dravoro.mobilesdk.models.order.OrderItem
import com.dravoro.mobilesdk.utilities.CCUtils

class RVRecommendationAdapter(
    private val context: Context,
    private val items: List<Item>,
    private val store: Account,
    private val onAddItem: (OrderItem) -> Unit
) : RecyclerView.Adapter<RecommendationViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecommendationViewHolder {
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.item_recommendation, parent, false)
        return RecommendationViewHolder(itemView)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecommendationViewHolder, position: Int) {
        val item = items[position]
        holder.tvName.text = item.name

        // A discount of 0 hides the badge; any other value shows as a percentage, e.g. 15 shows as
        // "15 %".
        if(item.recommendedDiscount != 0){
            holder.tvDiscount.visibility = View.VISIBLE
            holder.tvDiscount.text = "${item.recommendedDiscount} %"
        }else{
            holder.tvDiscount.visibility = View.GONE
        }

        if(item.description == null){
            holder.tvDescription.visibility = View.GONE
        }else{
            holder.tvDescription.visibility = View.VISIBLE
            holder.tvDescription.text = item.description
        }

        // Runs after the description is set and overrides it, showing "Out of Stock" only when
        // extras is present, the item is stock dependent and its stock count is exactly 0.
        if(item.extras != null){
            val isStockDependent = item.isStockDependent
            if(isStockDependent != null){
                if(isStockDependent == true){
                    if(item.stockCount == 0){
                        holder.tvDescription.visibility = View.VISIBLE
                        holder.tvDescription.text = "Out of Stock"
                    }
                }
            }

        }

        val itemPrice = CurrencyUtils.convertCentsToDollar(item.price.toString())

        // Items with modifier groups get a "from" prefix, since the shown price is only the base
        // price before modifiers.
        if ((item.modifierGroups)!!.isNotEmpty()) {
            holder.tvPrice.text = "from $" + itemPrice  + " each"
        } else {
            holder.tvPrice.text = "$" + itemPrice + " each"
        }
        // If channel image exists, it will be loaded. If the image is empty, it falls back to the store item image; if both are empty, the store logo is displayed.
        val channelImage = item.channelModList?.firstOrNull()?.image
        // Only the first channel entry's image is considered; CCUtils.isStringEmpty decides
        // whether each fallback step is used.
        if (!CCUtils.isStringEmpty(channelImage)) {
            ImageUtils.loadImage(context, channelImage!!, holder.imageView)
        } else {
            // Channel image is empty, check if store image is available
            if (!CCUtils.isStringEmpty(store.setup?.itemImageUrl)) {
                ImageUtils.loadImage(context, store.setup?.itemImageUrl!!, holder.imageView)
            } else {
                // Both channel image and store image are empty, load the store logo
                ImageUtils.loadImage(context, store.extras.general.logo, holder.imageView)
            }
        }

        // Add button click listener
        holder.btnAdd.setOnClickListener {
            // A fresh OrderItem is built on every tap, so repeated taps pass separate OrderItem
            // objects to the callback.
            onAddItem(OrderItem(item))
        }
    }
}
