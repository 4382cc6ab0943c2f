/*
 * Holds the views of one department row, looked up once from the inflated layout so the adapter's
 * bind step can set text, images and selection styling directly.
 */
package com.dravoro.apiomniapps.modules.order.storeMenu

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class DepartmentViewHolder(private val item: View) : RecyclerView.ViewHolder(item) {

    val tvName: CCTextView = item.findViewById(R.id.tvName)
    val categoryImage: ImageView = item.findViewById(R.id.imageView)
    val enabledIcon: ImageView = item.findViewById(R.id.imgSelected)
    /**
     * Row container that receives the adapter's click listener for selecting a department.
     */
    val llDepartments: LinearLayout = item.findViewById(R.id.llDepartments)
    val cvSelected: CardView = item.findViewById(R.id.cvSelected)

}
