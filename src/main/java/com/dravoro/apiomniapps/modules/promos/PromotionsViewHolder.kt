/*
 * Holds the name, image and container views of one promotion row, looked up once per inflated view
 * and exposed through getters.
 */
package com.dravoro.apiomniapps.modules.promos

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R

class PromotionsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val tvName: TextView = itemView.findViewById(R.id.tvName)
    private val imgPromotion: ImageView = itemView.findViewById(R.id.imgPromotion)
    private val llPromotions: LinearLayout = itemView.findViewById(R.id.llPromotions)

    fun getTvName(): TextView = tvName

    fun getImgPromotion(): ImageView = imgPromotion

    /**
     * Returned typed as View, so callers see only View members unless they cast.
     */
    fun getLlPromotions(): View = llPromotions
}
