package de.velrarex.driver

/**
 * Read the stored loading recovery for the expected tour under the captured
 * owner and generation.
 */
internal suspend fun loadStoredRecovery(
    session: DriverSessionClient,
    expected: TourDetail,
    proofOwner: String,
    proofGeneration: Long,
): StoredLoadingRecovery? {
    // Must stay before the read, which is passed the same captured owner and generation.
    requireProofOwner(proofOwner, session, proofGeneration)
    return session.readStoredLoadingRecovery(expected, proofOwner, proofGeneration)
}
