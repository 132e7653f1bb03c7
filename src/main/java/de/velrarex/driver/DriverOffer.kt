/*
 * Immutable description of one transport offer to a driver, optionally carrying presentation
 * details.
 */
package de.velrarex.driver

data class DriverOffer(
    val offerId: String,
    val orderId: String,
    val revision: Int,
    val start: String,
    val end: String,
    val expires: Double,
    val presentation: DriverTransportPresentation? = null,
)
