/*
 * Lists tip suggestions, each showing a dollar amount and a percentage, and marks the selected one
 * with a checkmark. A tap reports the suggestion through onTipSelected, keeps it as the local
 * selection and redraws every row.
 */
package com.dravoro.apiomniapps.modules.order.applyTip

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.utils.CurrencyUtils
import com.dravoro.mobilesdk.models.account.TipSuggestion

class RVTipSuggestionsAdapter(private val tips: List<TipSuggestion>, private var selectedTip: TipSuggestion?, private val onTipSelected: (TipSuggestion) -> Unit): RecyclerView.Adapter<TipSuggestionViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TipSuggestionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tip_suggestion,  parent, false)
        return TipSuggestionViewHolder(view)
    }

    override fun getItemCount(): Int = tips.size

    override fun onBindViewHolder(holder: TipSuggestionViewHolder, position: Int) {
        val tip = tips[position]

        // Amounts are held in cents and converted to dollars only for display.
        holder.tvAmount.text = "$" + CurrencyUtils.convertCentsToDollar(tip.amount.toString())
        holder.tvPercentage.text = "${tip.percentage}%"

        // Rows are matched by percentage rather than by object identity. INVISIBLE keeps the
        // checkmark's space, so amounts stay lined up whether or not a row is selected.
        if (selectedTip?.percentage == tip.percentage) {
            holder.imgSelected.visibility = View.VISIBLE
        } else {
            holder.imgSelected.visibility = View.INVISIBLE
        }

        holder.background.setOnClickListener {
            onTipSelected.invoke(tip)
            // The selection is stored locally because the constructor value is never read again.
            // Rebinding all rows clears the old checkmark.
            selectedTip = tip
            notifyDataSetChanged()
        }
    }
}
