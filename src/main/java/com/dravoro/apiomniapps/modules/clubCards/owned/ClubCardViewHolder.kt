/*
 * Holds the views of one club card row: title and expiry text, the card image and the enclosing
 * layout. They are found once when the holder is built, so binding does not search the row again.
 */
package com.dravoro.apiomniapps.modules.clubCards.owned

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class ClubCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val tvClubCardTitle: CCTextView = itemView.findViewById(R.id.tvClubCardTitle)
    val tvExpireDate: CCTextView = itemView.findViewById(R.id.tvExpireDate)
    val imgClubCard: ImageView = itemView.findViewById(R.id.imgClubCard)
    val llClubCard: LinearLayout = itemView.findViewById(R.id.llClubCard)
}
