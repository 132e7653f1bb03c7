package de.velrarex.driver

/**
 * Re-read the tour under the owner and generation captured by the caller.
 */
internal suspend fun loadRecoveredTour(
    session: DriverSessionClient,
    id: String,
    proofOwner: String,
    proofGeneration: Long,
): TourDetail =
    fetchOwnedTour(session, id, proofOwner, proofGeneration)
