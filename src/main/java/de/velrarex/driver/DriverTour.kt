/*
 * Holds one tour order with its state string, start, end and optional presentation.
 */
package de.velrarex.driver

data class DriverTour(
    val orderId: String,
    val state: String,
    val start: String,
    val end: String,
    val presentation: DriverTransportPresentation? = null,
)
