package de.velrarex.driver

/**
 * The owner check runs first; if it throws, removeConfirmed is never called.
 */
suspend fun removeConfirmedProof(
    vault: ProofVault,
    proof: ConfirmedProof,
    id: String,
    proofOwner: String,
    session: DriverSessionClient,
    proofGeneration: Long
): Boolean {
    requireProofOwner(proofOwner, session, proofGeneration)
    return vault.removeConfirmed(proof.actor, id, proof.draft)
}
