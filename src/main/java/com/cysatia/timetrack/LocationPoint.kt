/*
 * A timestamped position plus the date string that groups it by day.
 */
package com.cysatia.timetrack

import java.io.Serializable

data class LocationPoint(
    val lat: Double,
    val lon: Double,
    val timestamp: Long,
    val date: String
) : Serializable
