/*
 * Caches the views of one eligible-offer row: image, name, description, points and use button.
 * Each is looked up once by id when the holder is built, so binding reuses them instead of
 * searching the layout again.
 */
package com.dravoro.apiomniapps.modules.order.applyReward

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView
import de.hdodenhof.circleimageview.CircleImageView

class EligibleOfferViewHolder(private val item: View) : RecyclerView.ViewHolder(item) {
    val imageView: CircleImageView = item.findViewById(R.id.imageView)
    val tvName: CCTextView = item.findViewById(R.id.tvName)
    val tvDescription: CCTextView = item.findViewById(R.id.tvDescription)
    val tvPoints: CCTextView = item.findViewById(R.id.tvPoints)
    val btnUse: CCButton = item.findViewById(R.id.btnUseIt)
}
