/*
 * Shows store menu sections as a selectable list of departments, setting each row's name, image
 * and highlight. A single selected section id is the only shared state. A row tap stores that
 * row's id, passes the section and its position to the caller's callback, then redraws every row
 * so only the matching row shows the icon and border. Callers can also set the selection directly.
 */
package com.dravoro.apiomniapps.modules.order.storeMenu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.utils.ImageUtils
import com.dravoro.mobilesdk.models.account.Account
import com.dravoro.mobilesdk.models.order.Section

class RVDepartmentsAdapter(
    private val context: Context,
    private val sections: List<Section>,
    private val store: Account,
    private val onDepartmentSelection: (Section, Int) -> Unit
) : RecyclerView.Adapter<DepartmentViewHolder>() {

    /**
     * -1 stands for no selection, so no row is highlighted until an id is set.
     */
    private var selectedSectionId: Int = -1

    /*
    * Internal state function to
    * keep track of selected department
    * */
    fun selectedSectionId(): Int {
        return selectedSectionId
    }

    /**
     * Only stores the id and does not redraw, unlike the Section overload, so the caller must
     * notify the adapter before rows change.
     */
    fun setSelected(sectionId: Int) {
        this.selectedSectionId = sectionId
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DepartmentViewHolder {
        return DepartmentViewHolder(
            LayoutInflater.from(context).inflate(R.layout.item_department, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return sections.size
    }

    override fun onBindViewHolder(holder: DepartmentViewHolder, position: Int) {
        val item = sections[position]
        // The channel-specific name is used first; when it is null or empty the section's own name
        // is shown.
        if (!item.channelMod().name.isNullOrEmpty()) {
            holder.tvName.text = item.channelMod().name
        } else {
            holder.tvName.text = item.name
        }

        // Image fallback order: the channel image, then the store's category image URL, then the
        // store logo.
        if (!item.channelMod().image.isNullOrEmpty()) {
            ImageUtils.loadImage(context, item.channelMod().image, holder.categoryImage)
        } else if (store.setup.categoryImageUrl.isNullOrEmpty().not()) {
            ImageUtils.loadImage(context, store.setup.categoryImageUrl, holder.categoryImage)
        } else {
            ImageUtils.loadImage(context, store.extras.general.logo, holder.categoryImage)
        }

        holder.llDepartments.setOnClickListener {

            setSelected(sections[position].id.toInt())
            onDepartmentSelection(item, position)
            // Redraws all rows so the previously highlighted row is cleared as well as the new one
            // highlighted.
            notifyDataSetChanged()
        }

        if (selectedSectionId == sections[position].id.toInt()) {
            holder.enabledIcon.visibility = View.VISIBLE
            holder.cvSelected.setForeground(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.bg_roundrect_ripple_light_border
                )
            )
        } else {
            holder.enabledIcon.visibility = View.GONE
            holder.cvSelected.setForeground(
                ContextCompat.getDrawable(
                    context,
                    R.color.transparent
                )
            )
        }
    }

    fun setSelected(item: Section) {
        selectedSectionId = item.id.toInt()
        notifyDataSetChanged()
    }
}
