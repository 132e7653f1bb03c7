/*
 * Checks the proof owner and generation, then returns the vault's restored draft for this actor
 * and id, which may be null.
 */
package de.velrarex.driver

suspend fun restoreProof(
    vault: ProofVault,
    actor: String,
    id: String,
    proofOwner: String,
    session: DriverSessionClient,
    proofGeneration: Long
): ProofDraft? {
    requireProofOwner(proofOwner, session, proofGeneration)
    return vault.restore(actor, id)
}
