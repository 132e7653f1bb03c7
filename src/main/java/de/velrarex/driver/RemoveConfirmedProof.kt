/*
 * Removes a confirmed proof from the vault only after requireProofOwner accepts the owner and
 * generation. The function takes its fields from a ConfirmedProof. The class holds the same inputs
 * and returns a Result from run.
 */
package de.velrarex.driver

suspend fun removeConfirmedProof(
    vault: ProofVault,
    proof: ConfirmedProof,
    id: String,
    proofOwner: String?,
    session: DriverSessionClient,
    proofGeneration: Long
): Boolean {
    requireProofOwner(proofOwner, session, proofGeneration)
    return vault.removeConfirmed(proof.actor, id, proof.draft)
}

internal class RemoveConfirmedProof(
    private val proofOwner: String,
    private val session: DriverSessionClient,
    private val proofGeneration: Long,
    private val vault: ProofVault,
    private val actor: String,
    private val id: String,
    private val submission: ProofDraft,
) {
    suspend fun run(): Result<Boolean> {
        requireProofOwner(proofOwner, session, proofGeneration)
        // runCatching wraps only the vault call, so a failure from requireProofOwner on the line
        // above propagates instead of becoming a failed Result.
        return runCatching { vault.removeConfirmed(actor, id, submission) }
    }
}
