package de.velrarex.driver

/**
 * Two details count as the same decision even if the offer's transport or any stop's verified flag
 * or warning differs; everything else must match.
 */
data class DriverOfferDetail(val offer: DriverOffer, val operations: TransportOperations) {
    // Compares only the facts a driver decides on: the offer without its presentation, and stops without their per-stop state.
    fun sameDecisionFacts(other: DriverOfferDetail): Boolean =
        offer.copy(presentation = null) == other.offer.copy(presentation = null) && operations.vehicle == other.operations.vehicle && operations.freight == other.operations.freight &&
            operations.stops.map { stop ->
                stop.copy(verified = false, warning = null)
            } == other.operations.stops.map { stop ->
                stop.copy(verified = false, warning = null)
            }
}
