/*
 * Saves the draft under actor with the given save ticket once requireProofOwner accepts the owner
 * and generation, and returns the vault's Boolean result.
 */
package de.velrarex.driver

suspend fun saveProof(
    vault: ProofVault,
    actor: String,
    draft: ProofDraft,
    ticket: ProofVault.SaveTicket,
    proofOwner: String?,
    session: DriverSessionClient,
    proofGeneration: Long
): Boolean {
    requireProofOwner(proofOwner, session, proofGeneration)
    return vault.save(actor, draft, ticket)
}
