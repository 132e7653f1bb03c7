/*
 * Checks that the proof owner still matches this session and generation, then has the session
 * advance the tour's status.
 */
package de.velrarex.driver

internal suspend fun advanceTour(
    session: DriverSessionClient,
    current: TourDetail,
    proofOwner: String?,
    proofGeneration: Long,
) {
    requireProofOwner(proofOwner, session, proofGeneration)
    session.updateTourStatus(current, proofOwner, proofGeneration)
}
