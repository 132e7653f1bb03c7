/*
 * Hands the session, tour id, proof owner and proof generation unchanged to fetchOwnedTour and
 * returns its TourDetail.
 */
package de.velrarex.driver

suspend fun fetchLatestTour(
    session: DriverSessionClient,
    id: String,
    proofOwner: String,
    proofGeneration: Long
): TourDetail = fetchOwnedTour(session, id, proofOwner, proofGeneration)
