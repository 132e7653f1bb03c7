package de.velrarex.driver

/**
 * Restore the stored draft only while the captured owner and generation are
 * still current.
 */
internal suspend fun loadNewerDraft(
    vault: ProofVault,
    actor: String,
    id: String,
    proofOwner: String,
    session: DriverSessionClient,
    proofGeneration: Long,
): ProofDraft? {
    // The restore runs only after this returns, since the vault never sees owner or generation.
    requireProofOwner(proofOwner, session, proofGeneration)
    return vault.restore(actor, id)
}
