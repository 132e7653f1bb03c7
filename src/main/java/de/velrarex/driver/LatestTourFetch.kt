/*
 * Wraps one call that loads the tour detail for the given id, bound to the proof owner and
 * generation fixed at construction.
 */
package de.velrarex.driver

internal class LatestTourFetch(
    private val session: DriverSessionClient,
    private val id: String,
    private val proofOwner: String,
    private val proofGeneration: Long,
) {
    suspend fun run(): TourDetail = fetchOwnedTour(session, id, proofOwner, proofGeneration)
}
