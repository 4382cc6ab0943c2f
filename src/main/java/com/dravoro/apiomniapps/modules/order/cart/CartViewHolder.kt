/*
 * Caches the views of one cart row, looking each up by id once in the constructor so binding can
 * reuse them when the row is recycled. The inflated layout must contain every id with a compatible
 * view type, or creating the holder throws.
 */
package com.dravoro.apiomniapps.modules.order.cart

import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class CartViewHolder(item: View) : RecyclerView.ViewHolder(item) {

    val background: View = item.findViewById(R.id.background)
    val tvName: CCTextView = item.findViewById(R.id.tvName)
    val tvDiscountsName: CCTextView = item.findViewById(R.id.tvDiscountsName)
    val tvDiscountsPrice: CCTextView = item.findViewById(R.id.tvDiscountsPrice)
    val tvNetTotal: CCTextView = item.findViewById(R.id.tvNetTotal)
    val tvUnavailable: CCTextView = item.findViewById(R.id.tvUnavailable)
    val tvQuantity: CCTextView = item.findViewById(R.id.tvQuantity)
    val tvTotal: CCTextView = item.findViewById(R.id.tvTotal)
    val tvModifiersNames: CCTextView = item.findViewById(R.id.tvModifiersNames)
    val tvModifiersPrices: CCTextView = item.findViewById(R.id.tvModifiersPrices)
    val btnIncrement: ImageButton = item.findViewById(R.id.btnIncrement)
    val btnDecrement: ImageButton = item.findViewById(R.id.btnDecrement)
    /**
     * Typed as AppCompatImageButton, unlike the increment and decrement buttons, so the layout's
     * btnDelete view must be that subclass.
     */
    val btnDelete: AppCompatImageButton = item.findViewById(R.id.btnDelete)
}
