package de.velrarex.driver

/**
 * Two details count as the same decision even if the offer's transport or any stop's fourth or
 * eighth component differs; everything else must match.
 */
data class DriverOfferDetail(val offer: DriverOffer, val operations: TransportOperations) {
    // Compares only the facts a driver decides on: the offer without its presentation, and stops without their per-stop state.
    fun sameDecisionFacts(other: DriverOfferDetail): Boolean =
        offer.copy(presentation = null) == other.offer.copy(presentation = null) && operations.vehicle == other.operations.vehicle && operations.freight == other.operations.freight &&
            operations.stops.map { stop ->
                stop.copy(stop.component1(), stop.component2(), stop.component3(), false, stop.component5(), stop.component6(), stop.component7(), null)
            } == other.operations.stops.map { stop ->
                stop.copy(stop.component1(), stop.component2(), stop.component3(), false, stop.component5(), stop.component6(), stop.component7(), null)
            }
}
