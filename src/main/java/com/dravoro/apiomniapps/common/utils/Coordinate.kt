/*
 * Mutable latitude and longitude pair; both default to 0.0.
 */
package com.dravoro.apiomniapps.common.utils

data class Coordinate(var latitude: Double = 0.0, var longitude: Double = 0.0)
