package de.velrarex.driver

/**
 * Load private local material only under the captured current owner.
 */
internal suspend fun loadPrivateDraft(
    vault: ProofVault,
    actor: String,
    id: String,
    proofOwner: String,
    session: DriverSessionClient,
    proofGeneration: Long,
): ProofDraft? {
    // Keep this before the restore, because the vault call carries no owner or generation.
    requireProofOwner(proofOwner, session, proofGeneration)
    return vault.restore(actor, id)
}
