/*
 * Shows a fixed list of catalog items as search rows. Each bind fills in the name and first
 * category, and tapping a row passes that item to the onAddItem callback.
 */
package com.dravoro.apiomniapps.modules.order.storeMenu.searchItem

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.models.catalog.Item

class RVFilterItemsAdapter(
    private val context: Context,
    private val items: List<Item>,
    private val onAddItem: (Item) -> Unit
) : RecyclerView.Adapter<FilterItemsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterItemsViewHolder {
        val itemView =
            LayoutInflater.from(context).inflate(R.layout.item_search, parent, false)
        return FilterItemsViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: FilterItemsViewHolder, position: Int) {
        val item = items[position]
        // Prefer the channel-specific name, falling back to the item's own name
        holder.tvName.text = item.channelModList.firstOrNull()?.name ?: item.name
        // The text is set to null when the item has no categories.
        holder.tvCategoryName.text = item.categories.firstOrNull()?.name
        // A new listener is set on every bind, so a recycled row always reports the item now bound
        // to it.
        holder.llSearchItem.setOnClickListener {
            onAddItem(item)
        }
    }
}
