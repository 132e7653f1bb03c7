package de.velrarex.driver

/**
 * Submit the candidate draft to the owner-scoped proof inspector.
 */
internal suspend fun inspectStoredProof(
    session: DriverSessionClient,
    draft: ProofDraft,
    proofOwner: String?,
    proofGeneration: Long,
): ProofReceipt? {
    requireProofOwner(proofOwner, session, proofGeneration)
    return session.inspectProof(draft, proofOwner, proofGeneration)
}
