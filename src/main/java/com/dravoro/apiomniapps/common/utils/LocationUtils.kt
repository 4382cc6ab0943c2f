/*
 * Measures the distance in meters between two coordinates with Location.distanceBetween, which
 * writes it into results[0].
 */
package com.dravoro.apiomniapps.common.utils

import android.location.Location

object LocationUtils {

    fun getDistanceInMeters(from: Coordinate, to: Coordinate): Double {
        val results = FloatArray(1)
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results)
        return results[0].toDouble()
    }
}
