/*
 * Shows one expandable row per modifier group, with a checkbox line for each modifier in it. Every
 * checkbox change goes out through onItemClick with the group, the modifier and the new checked
 * state. Checked states are read from selectedModifiers by group id string at bind time, and the
 * adapter never edits that map. Expand state lives in openIndexes under the same key: required
 * groups start open, and the toggle button flips the flag and rebinds the row.
 */
package com.dravoro.apiomniapps.modules.order.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView

import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.utils.CurrencyUtils
import com.dravoro.mobilesdk.models.catalog.Modifier
import com.dravoro.mobilesdk.models.catalog.ModifierGroup
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class RVItemAdapter(
    private val context: Context,
    private val modifierGroups: List<ModifierGroup>,
    private val selectedModifiers: Map<String, List<Modifier>>,
    private val onItemClick: (ModifierGroup, Modifier, Boolean) -> Unit
): RecyclerView.Adapter<ItemViewHolder>() {


    private var openIndexes: MutableMap<String, Boolean> = mutableMapOf()

    init {
        modifierGroups.forEach {
            if(it.isRequired) {
                openIndexes[it.id.toString()] = true
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // create a new view
        val adapterLayout = LayoutInflater.from(context)
            .inflate(R.layout.item_add_modifier, parent, false)

        return ItemViewHolder(adapterLayout)
    }

    override fun getItemCount(): Int {
        return modifierGroups.size
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {

        val modifierGroup = modifierGroups[position]

        holder.tvGroupName.text = modifierGroup.name
        holder.tvModifierDetail.text = getGroupInfo(modifierGroup)

        // The modifier list is rebuilt on every bind, because a recycled row still holds the views
        // of the group it showed before.
        holder.itemView.findViewById<LinearLayout>(R.id.llModifierItems).removeAllViews()

        modifierGroup.modifiers.forEach { modifier ->
            val view = LayoutInflater.from(context).inflate(R.layout.item_select_modifier, null, false)

            val tvModifierName = view.findViewById<CCTextView>(R.id.tvModifierName)
            val tvModifierPrice = view.findViewById<CCTextView>(R.id.tvModifierPrice)

            val cbSelectedModifier = view.findViewById<AppCompatCheckBox>(R.id.cbSelectedModifier)

            val llSelectedModifierToggle = view.findViewById<View>(R.id.llSelectedModifierToggle)
            cbSelectedModifier.setOnCheckedChangeListener(null)

            // Takes the name from the first entry of channelModList. The price string comes from
            // CurrencyUtils.convertCentsToDollar with a dollar sign in front.
            tvModifierName.text = modifier.channelModList[0].name
            tvModifierPrice.text = "$" + CurrencyUtils.convertCentsToDollar(modifier.price.toString())

            // The checked state is set before the listener is attached, so restoring it does not
            // call onItemClick. A group missing from the map leaves all its boxes unchecked.
            cbSelectedModifier.isChecked = false
            selectedModifiers[modifierGroup.id.toString()]?.let {
                cbSelectedModifier.isChecked = it.any { it.id == modifier.id }
            }
            cbSelectedModifier.setOnCheckedChangeListener { buttonView, isChecked ->
                onItemClick(modifierGroup, modifier, isChecked)
            }

            // Tapping the whole line flips the checkbox, and that fires the listener above.
            llSelectedModifierToggle.setOnClickListener {
                cbSelectedModifier.isChecked = !cbSelectedModifier.isChecked
            }

            holder.itemView.findViewById<LinearLayout>(R.id.llModifierItems).addView(view)
        }

        // A group absent from openIndexes counts as closed.
        if(openIndexes[modifierGroup.id.toString()] == true) {
            holder.itemView.findViewById<LinearLayout>(R.id.llModifierItems).visibility = View.VISIBLE
            holder.btnExpandToggle.setImageResource(R.drawable.ic_expand_less)
        } else {
            holder.btnExpandToggle.setImageResource(R.drawable.ic_expand_more_secondary)
            holder.itemView.findViewById<LinearLayout>(R.id.llModifierItems).visibility = View.GONE

        }

        holder.btnExpandToggle.setOnClickListener {
            // A missing flag reads as false, so the first tap on a closed group opens it.
            // notifyItemChanged then rebinds this position to apply the new state.
            openIndexes[modifierGroup.id.toString()] = !(openIndexes[modifierGroup.id.toString()] ?: false)
            notifyItemChanged(position)
        }
    }

    private fun getGroupInfo(modifierGroup: ModifierGroup): String {
        var message = ""
        // Builds the group summary: max 2 with a required minimum of 1 gives "Max (2). Required
        // (1).". A limit of 0 on a non-required group gives an empty string.
        if(modifierGroup.maxAllowed > 0) {
            message += "Max (${modifierGroup.maxAllowed}). "
        }
        if(modifierGroup.isRequired) {
            if(modifierGroup.minRequired != 0) {
                message += "Required (${modifierGroup.minRequired})."
            }
        }
        return message
    }
}
