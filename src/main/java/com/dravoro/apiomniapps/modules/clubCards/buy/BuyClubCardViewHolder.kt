/*
 * Holds one payment-method row's text views and delete button, each looked up by id once when the
 * holder is built, so binding code can fill them without repeated lookups.
 */
package com.dravoro.apiomniapps.modules.clubCards.buy

import android.view.View

import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView

import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class BuyClubCardViewHolder(private val item: View) : RecyclerView.ViewHolder(item) {
    /**
     * Each cast throws if the row layout lacks that id or holds a view of another class there.
     */
    val tvName: CCTextView = item.findViewById<View>(R.id.tvName) as CCTextView
    val tvExpireDate: CCTextView = item.findViewById<View>(R.id.tvExpireDate) as CCTextView
    val tvCardType: CCTextView = item.findViewById<View>(R.id.tvCardType) as CCTextView
    val tvEndingWith: CCTextView = item.findViewById<View>(R.id.tvEndingWith) as CCTextView
    val tvActive: CCTextView = item.findViewById<View>(R.id.tvActive) as CCTextView
    val tvMakeDefault: CCTextView = item.findViewById<View>(R.id.tvMakeDefault) as CCTextView
    val btnDelete: AppCompatImageButton = item.findViewById<View>(R.id.btnDelete) as AppCompatImageButton
}
