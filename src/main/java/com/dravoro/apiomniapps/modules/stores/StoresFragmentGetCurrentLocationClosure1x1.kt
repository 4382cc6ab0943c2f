/*
 * Receives location updates for a StoresFragment, hands the first reported location to it as a
 * Coordinate, then unregisters itself from the fragment's location client.
 */
package com.dravoro.apiomniapps.modules.stores

import com.dravoro.apiomniapps.common.utils.Coordinate
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class StoresFragmentGetCurrentLocationClosure1x1 internal constructor(private val fragment: StoresFragment) : LocationCallback() {
    override fun onLocationResult(result: LocationResult?) {
        // A null result or empty location list is ignored, and the callback stays registered until
        // a location arrives.
        result?.locations?.firstOrNull()?.let { location ->
            fragment.setCurrentLocation(
                Coordinate(location.latitude, location.longitude)
            )
            fragment.mFusedLocationClient?.removeLocationUpdates(this)
        }
    }
}
