/*
 * Passes all four arguments unchanged to fetchOwnedTour, so its behaviour is the same as
 * fetchLatestTour's.
 */
package de.velrarex.driver

suspend fun fetchLatestTourInRestore(
    session: DriverSessionClient,
    id: String,
    proofOwner: String,
    proofGeneration: Long
): TourDetail = fetchOwnedTour(session, id, proofOwner, proofGeneration)
