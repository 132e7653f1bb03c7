/*
 * Stores a proof draft in the local vault, then sends it through the driver session and returns
 * the string the session gives back. The owner and generation are checked before the vault is
 * touched and again just before sending.
 */
package de.velrarex.driver

internal class SaveAndSendProof(
    private val submission: ProofDraft,
    private val vault: ProofVault,
    private val actor: String,
    private val id: String,
    private val session: DriverSessionClient,
    private val proofOwner: String?,
    private val proofGeneration: Long,
) {
    suspend fun run(): String {
            requireProofOwner(proofOwner, session, proofGeneration)
            submission.payload()
            // The ticket is issued for this actor, id and draft, and is then handed to save.
            val ticket = vault.ticket(actor, id, submission)
            // The proof is only sent once it is stored locally and reads back unchanged.
            check(vault.save(actor, submission, ticket) && vault.restore(actor, id) == submission) {
                "Privater Nachweis nicht gesichert"
            }
            // Checked a second time so the send uses an owner and generation that still pass after
            // the vault steps.
            requireProofOwner(proofOwner, session, proofGeneration)
            return session.sendProof(submission, proofOwner, proofGeneration)
    }
}
