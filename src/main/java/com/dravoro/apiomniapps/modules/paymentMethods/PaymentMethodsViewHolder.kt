/*
 * Holds one payment-method row's text views and delete button, looked up once when the holder is
 * built, so that adapter binding can reuse them without repeated view searches.
 */
package com.dravoro.apiomniapps.modules.paymentMethods

import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class PaymentMethodsViewHolder(private val item: View): RecyclerView.ViewHolder(item) {

    /**
     * Each id must exist in the row layout, otherwise assigning null to these non-null properties
     * fails at construction.
     */
    val tvName: CCTextView = item.findViewById(R.id.tvName)
    val tvExpireDate: CCTextView = item.findViewById(R.id.tvExpireDate)
    val tvCardType: CCTextView = item.findViewById(R.id.tvCardType)
    val tvEndingWith: CCTextView = item.findViewById(R.id.tvEndingWith)
    val tvActive: CCTextView = item.findViewById(R.id.tvActive)
    val tvMakeDefault: CCTextView = item.findViewById(R.id.tvMakeDefault)
    val btnDelete: AppCompatImageButton = item.findViewById(R.id.btnDelete)

}
