package de.velrarex.driver

/**
 * Run the manual discard only after the owner preflight has passed.
 */
internal suspend fun discardDraftByUser(
    vault: ProofVault,
    actor: String,
    id: String,
    ticket: ProofVault.SaveTicket,
    proofOwner: String?,
    session: DriverSessionClient,
    proofGeneration: Long,
): Boolean {
    // Must precede the discard, because the vault call gets no owner or generation.
    requireProofOwner(proofOwner, session, proofGeneration)
    return vault.discardByUser(actor, id, ticket)
}
