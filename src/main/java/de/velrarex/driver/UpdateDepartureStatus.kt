/*
 * Checks proof ownership for the session and generation, then sends the departure's tour status
 * update.
 */
package de.velrarex.driver

internal suspend fun updateDepartureStatus(session: DriverSessionClient, departure: TourDetail, proofOwner: String, proofGeneration: Long) {
    requireProofOwner(proofOwner, session, proofGeneration); session.updateTourStatus(departure, proofOwner, proofGeneration)
}
