/*
 * Looks up the recommendation row's name, price, description, discount, image and add-button views
 * once when the holder is created, so RVRecommendationAdapter can set them on each rebind without
 * searching the layout again.
 */
package com.dravoro.apiomniapps.modules.order.cart.recommendation

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class RecommendationViewHolder(private val item: View) : RecyclerView.ViewHolder(item) {
    val tvName: CCTextView = item.findViewById(R.id.tvName)
    val tvPrice: CCTextView = item.findViewById(R.id.tvPrice)
    val tvDescription: CCTextView = item.findViewById(R.id.tvDescription)
    val tvDiscount: CCTextView = item.findViewById(R.id.tvDiscount)
    val imageView: ImageView = item.findViewById(R.id.imageView)
    val btnAdd: ImageButton = item.findViewById(R.id.btnAdd)
}
