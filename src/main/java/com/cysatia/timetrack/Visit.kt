/*
 * A stay between two timestamps at one coordinate; name and address may be null.
 */
package com.cysatia.timetrack

import java.io.Serializable

data class Visit(
    val startTimestamp: Long,
    val endTimestamp: Long,
    val lat: Double,
    val lon: Double,
    val name: String?,
    val address: String?
) : Serializable
