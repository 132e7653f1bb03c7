/*
 * Stops, freight, vehicle text and warnings parsed from one operations object.
 */
package de.velrarex.driver

data class TransportOperations(
    val stops: List<TourStop>,
    val freight: List<TourFreight>?,
    val vehicle: String?,
    val warnings: List<String>,
)
