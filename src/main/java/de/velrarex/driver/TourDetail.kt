/*
 * Immutable tour with stops, optional freight and vehicle, and warnings; nextState maps a state to
 * its successor.
 */
package de.velrarex.driver

data class TourDetail(
    val id: String,
    val state: String,
    val revision: Int,
    val stops: List<TourStop>,
    val freight: List<TourFreight>?,
    val vehicle: String?,
    val warnings: List<String>,
    val start: String? = null,
    val end: String? = null
) {
    /**
     * The chain runs driver_accepted, approach, loading, transport, delivery; delivery and unknown
     * states give null.
     */
    val nextState: String? get() = when (state) {
        "driver_accepted" -> "approach"
        "approach" -> "loading"
        "loading" -> "transport"
        "transport" -> "delivery"
        else -> null
    }
}
