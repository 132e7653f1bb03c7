package de.velrarex.driver

/**
 * Read the loading id for the draft under the captured owner and
 * proof generation.
 */
internal suspend fun loadLoadingId(
    session: DriverSessionClient,
    draft: ProofDraft,
    proofOwner: String,
    proofGeneration: Long,
): String {
    // Checked before the read, which receives the same captured owner and generation.
    requireProofOwner(proofOwner, session, proofGeneration)
    return session.readLoadingId(draft, proofOwner, proofGeneration)
}
