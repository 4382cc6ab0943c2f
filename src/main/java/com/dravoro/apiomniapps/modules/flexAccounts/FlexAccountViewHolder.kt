/*
 * Holds one flex-account row's text views, looked up once when the holder is created so the
 * adapter can rebind them without searching again.
 */
package com.dravoro.apiomniapps.modules.flexAccounts

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class FlexAccountViewHolder(private val item: View): RecyclerView.ViewHolder(item) {

    val tvTitle: CCTextView = item.findViewById(R.id.tvTitle)
    val tvAmount: CCTextView = item.findViewById(R.id.tvAmount)
    val tvExpireDate: CCTextView = item.findViewById(R.id.tvExpireDate)


}
