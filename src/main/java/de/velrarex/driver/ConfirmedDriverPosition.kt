package de.velrarex.driver

/**
 * A tour-tracking sample the server confirmed: coordinates, accuracy in metres, capture time in
 * wall-clock seconds, and SystemClock.elapsedRealtime() in ms at the confirmation.
 */
data class ConfirmedDriverPosition(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double,
    val observed: Double,
    val acknowledgedElapsed: Long,
)
