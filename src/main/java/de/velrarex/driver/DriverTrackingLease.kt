/*
 * Immutable value holding a tracking lease's id, end, reporting interval in seconds and
 * generation.
 */
package de.velrarex.driver

data class DriverTrackingLease(
    val id: String,
    val endsAt: Double,
    val intervalSeconds: Int,
    val generation: Long,
)
