/*
 * Shows a fixed list of stores as item_store rows, each with a name, an address and a distance in
 * miles from the device location. The location comes from setCurrentLatLong. Each row's directions
 * button, phone button and background pass the bound store to one of three callbacks.
 */
package com.dravoro.apiomniapps.modules.accountStores

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.utils.Coordinate
import com.dravoro.apiomniapps.common.utils.LocationUtils
import com.dravoro.mobilesdk.models.account.Account

import kotlin.math.roundToInt

class RVAccountStoresAdapter(
    private val stores: List<Account>,
    private val onDirectionClick: (Account) -> Unit,
    private val onPhoneClick: (Account) -> Unit,
    private val onClick: (Account) -> Unit
) : RecyclerView.Adapter<AccountStoreViewHolder>() {

    /**
     * 0.0 for both latitude and longitude means no location yet, and showDistance shows a
     * placeholder.
     */
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountStoreViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_store, parent, false)
        return AccountStoreViewHolder(view)
    }

    override fun getItemCount(): Int = stores.size

    override fun onBindViewHolder(holder: AccountStoreViewHolder, position: Int) {
        val store = stores[position]

        // capitalize() changes only the first character. The rest of the name is left as stored.
        holder.tvName.text = store.displayName.capitalize()
        holder.tvAddress.text = store.displayAddress()
        holder.tvDistance.text = showDistance(store)

        holder.btnDirections.setOnClickListener { onDirectionClick(store) }
        holder.btnPhone.setOnClickListener { onPhoneClick(store) }
        holder.background.setOnClickListener { onClick(store) }
    }

    fun setCurrentLatLong(lat: Double, lng: Double) {
        latitude = lat
        longitude = lng
        // The list itself is unchanged, but every row is bound again so its distance text uses the
        // new location.
        notifyDataSetChanged()
    }

    private fun showDistance(store: Account): String {
        // The placeholder appears only when both coordinates are exactly 0.0. One zero coordinate
        // still yields a distance.
        if (latitude == 0.0 && longitude == 0.0)
            return "**Calculating Distance**"

        val distance = getDistanceInMeters(
            Coordinate(latitude, longitude),
            store
        )

        // 1609.344 meters make one mile, rounded to the nearest whole number. For example, 4000 m
        // gives 2.49, shown as "2 Miles", and 700 m gives 0.43, shown as "0 Miles".
        return "${(distance / 1609.344).roundToInt()} Miles"
    }

    /**
     * Recomputed on every bind from the store's own coordinates. It does not use Account.distance.
     */
    private fun getDistanceInMeters(
        currentLocation: Coordinate,
        store: Account
    ): Double {
        return LocationUtils.getDistanceInMeters(
            currentLocation,
            Coordinate(store.latitude, store.longitude)
        )
    }
}
