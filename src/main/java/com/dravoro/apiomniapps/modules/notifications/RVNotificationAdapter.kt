/*
 * Shows push notifications as rows from item_notifications, with title, message and an unread
 * marker, and passes a tapped row's notification to the supplied callback. updateData swaps in a
 * new list and redraws every row.
 */
package com.dravoro.apiomniapps.modules.notifications

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.models.PushNotification

class RVNotificationAdapter(private val context: Context?, private val mData: List<PushNotification>?, private val onClick: (PushNotification) -> Unit) :
    RecyclerView.Adapter<NotificationPromotionsViewHolder>() {

    /**
     * Starts as the constructor list; updateData replaces it, so counts and binds read this field.
     */
    private var data = mData

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationPromotionsViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_notifications, parent, false)
        return NotificationPromotionsViewHolder(view)
    }

    override fun getItemCount(): Int {
        // The list must be non-null here, because !! throws rather than reporting zero rows.
        return data?.size!!
    }

    override fun onBindViewHolder(holder: NotificationPromotionsViewHolder, position: Int) {
        val notification = data?.get(position)

        holder.tvTitle.text = notification?.title
        holder.tvDescription.text = notification?.message
        // isRead must be non-null; the marker stays only on unread rows, and GONE frees its space.
        if (notification?.isRead!!) {
            holder.imgIsRead.visibility = View.GONE
        } else {
            holder.imgIsRead.visibility = View.VISIBLE
        }
        // The listener is set again on each bind, so a recycled row reports the notification it
        // now shows.
        holder.llNotificatonPromotion.setOnClickListener {
            notification?.let { onClick(it) }
        }

    }

    fun updateData(mData: List<PushNotification>?) {
        data = mData
        notifyDataSetChanged()
    }
}
