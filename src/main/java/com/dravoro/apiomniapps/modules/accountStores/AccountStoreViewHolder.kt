/*
 * Holds the views of one store row in a RecyclerView: name, address and distance text, the
 * directions and phone buttons, and the row background. Each view is looked up once, when the
 * holder is created, so binding never searches the row again.
 */
package com.dravoro.apiomniapps.modules.accountStores

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class AccountStoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val tvName: CCTextView = itemView.findViewById(R.id.tvName)
    val tvAddress: CCTextView = itemView.findViewById(R.id.tvAddress)
    val tvDistance: CCTextView = itemView.findViewById(R.id.tvDistance)
    val btnDirections: View = itemView.findViewById(R.id.btnDirections)
    val btnPhone: View = itemView.findViewById(R.id.btnPhone)
    val background: View = itemView.findViewById(R.id.background)
}
