/*
 * Binds category cells into expandable menu cards. Each card shows the category's name and image.
 * When its cell is marked opened, the card's llModifierItems container gets one inflated row per
 * item in the category. The opened flag lives on the shared CellData, so it outlasts rebinding.
 * The toggle button flips that flag, reports openings through onCategoryOpen and swaps the arrow
 * icon, but it builds no rows itself. Tapping an item row passes a new OrderItem to onAddItem
 * unless the item is out of stock.
 */
package com.dravoro.apiomniapps.modules.order.storeMenu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.utils.CurrencyUtils
import com.dravoro.apiomniapps.common.utils.ImageUtils
import com.dravoro.mobilesdk.models.account.Account
import com.dravoro.mobilesdk.models.catalog.Category
import com.dravoro.mobilesdk.models.order.OrderItem
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView
import com.dravoro.mobilesdk.utilities.CCUtils

class RVStoreMenuAdapter(private val context: Context,
                         private val data: List<StoreMenuFragment.CellData>,
                         private val store: Account,
                         private val onAddItem: (OrderItem) -> Unit,
                         private val isSimpleTheme: Boolean,
                         private val onCategoryOpen: (Category) -> Unit
) : RecyclerView.Adapter<StoreMenuViewHolder>() {

    /**
     * Each position gets its own view type, so a holder is only reused for the position it was
     * created for.
     */
    override fun getItemViewType(position: Int): Int {
        return position;
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * viewType is ignored, and every card uses the same layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreMenuViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_menu_card, parent, false)
        return StoreMenuViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: StoreMenuViewHolder, position: Int) {
        val cellData = data[position]

        val category = cellData.category

        // Name and image both come from the first channelModList entry. A null category or list
        // gives an empty name.
        holder.tvName.text = category?.channelModList?.get(0)?.name ?: ""

        val image = category?.channelModList?.get(0)?.image
        // Falls back to the store's category image URL when the category has none. If both are
        // empty, nothing is loaded.
        if (!CCUtils.isStringEmpty(image)) {
            ImageUtils.loadImage(context, image!!, holder.categoryImage)
        } else {
            if (!CCUtils.isStringEmpty(store.setup?.categoryImageUrl)) {
                ImageUtils.loadImage(context, store.setup?.categoryImageUrl!!, holder.categoryImage)
            }
        }

        if (isSimpleTheme) {
            holder.categoryImage.visibility = View.GONE
        }

        if (cellData.opened) {
            // Clearing first stops a rebind of an opened card from appending a second copy of
            // every row.
            holder.itemView.findViewById<LinearLayout>(R.id.llModifierItems).removeAllViews()
            holder.itemView.findViewById<LinearLayout>(R.id.llModifierItems).visibility = View.VISIBLE

            //Render items
            category.items!!.let {
                it.indices.forEach {i ->
                    val view = LayoutInflater.from(context).inflate(R.layout.item_menu, null, false)
                    val tvName = view.findViewById(R.id.tvName) as CCTextView
                    val tvPrice = view.findViewById(R.id.tvPrice) as CCTextView
                    val tvStockCount = view.findViewById(R.id.tvDescription) as CCTextView
                    val tvHasModifiers = view.findViewById(R.id.tvItemFromVisibility) as CCTextView
                    val tvQuantityLabel = view.findViewById(R.id.tvQuantityLabel) as CCTextView
                    val itemImage = view.findViewById(R.id.item_image) as AppCompatImageView

                    // A null modifier group count is treated as zero, so the indicator stays
                    // hidden.
                    if ((category.items?.get(i)?.modifierGroupsCount ?: 0) > 0) {
                        tvHasModifiers.visibility = View.VISIBLE
                    }

                    // The description view has three uses, decided in order: stock count, then
                    // out-of-stock label, then description. Take a stock-dependent item with
                    // stockCount 3 that is also out of stock: its "3 Remaining" is overwritten by
                    // the out-of-stock label.
                    if (category.items[i].isStockDependent) {
                        tvStockCount.visibility = View.VISIBLE
                        tvStockCount.text = "${category.items[i]?.stockCount ?: 0} Remaining"
                    } else {
                        tvStockCount.visibility = View.GONE
                    }

                    if (category.items[i].isOutOfStock) {
                        tvStockCount.visibility = View.VISIBLE
                        val extras = category.items[i].extras
                        tvStockCount.text = extras?.outOfStockLabel ?: "Out of Stock"
                    }

                    // Only items showing no stock text reach the description branch, and an empty
                    // description hides the view.
                    if (category.items[i].isStockDependent || category.items[i].isOutOfStock) {
                        // the stock label set above is shown in place of the description
                    } else if (CCUtils.isStringEmpty(category.items?.get(i)?.channelModList?.firstOrNull()?.description)) {
                        tvStockCount.visibility = View.GONE
                    } else {
                        tvStockCount.visibility = View.VISIBLE
                        tvStockCount.text =  category?.items?.get(i)?.channelModList?.firstOrNull()?.description
                    }

                    // The quantity label is set only when non-empty. Otherwise the layout's own
                    // text stays.
                    category.items?.get(i).let {
                        if (!it?.extras?.quantityLabel.isNullOrEmpty()) {
                            tvQuantityLabel.text = it?.extras?.quantityLabel
                        }
                    }

                    // Prefers the first channelModList name and falls back to the item's own name.
                    tvName.text = category.items?.get(i)?.channelModList?.firstOrNull()?.name ?:
                            category.items?.get(i)?.name

                    // The price is treated as cents, converted for display, then prefixed with a
                    // dollar sign.
                    tvPrice.text = "$${CurrencyUtils.convertCentsToDollar((category.items?.get(i)?.price).toString())}"

                    // The item image falls back to the store's item image URL, then to the store
                    // logo.
                    val image = category.items[i].channelModList?.firstOrNull()?.image
                    if (!CCUtils.isStringEmpty(image)) {
                        ImageUtils.loadImage(context, image!!, itemImage)
                    } else {
                        if (!CCUtils.isStringEmpty(store.setup?.itemImageUrl)) {
                            ImageUtils.loadImage(context, store.setup?.itemImageUrl!!, itemImage)
                        } else {
                            ImageUtils.loadImage(context, store.extras.general.logo, itemImage)
                        }
                    }

                    if (isSimpleTheme) {
                        itemImage.visibility = View.GONE
                    }

                    // The stock flag is read at tap time, and tapping an out-of-stock row does
                    // nothing.
                    view.setOnClickListener {
                        val isOutOfStock = category.items?.get(i)?.isOutOfStock

                        if (!isOutOfStock!!) {
                            onAddItem(OrderItem(category.items?.get(i), category))
                        }
                    }

                    holder.itemView.findViewById<LinearLayout>(R.id.llModifierItems).addView(view)
                }
            }

        }
        else {
            // A closed card hides the container but keeps its old rows until it is opened and
            // bound again.
            holder.itemView.findViewById<LinearLayout>(R.id.llModifierItems).visibility = View.GONE
        }


        holder.btnShowItems.setOnClickListener {
            // The flag is kept on the shared CellData for later binds. Opening neither shows nor
            // builds rows here, so they appear only when the card is bound again.
            cellData.opened = !cellData.opened
            if (cellData.opened) {
                onCategoryOpen(category)
                holder.btnExpandToggle.setImageResource(R.drawable.ic_expand_less)
            } else {
                holder.btnExpandToggle.setImageResource(R.drawable.ic_expand_more)
                holder.itemView.findViewById<LinearLayout>(R.id.llModifierItems).visibility = View.GONE
            }
        }
    }
}
