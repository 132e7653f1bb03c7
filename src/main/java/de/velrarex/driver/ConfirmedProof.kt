package de.velrarex.driver

/**
 * A proof draft the server acknowledged under reference, for actor. session and generation name the
 * sign-in it was confirmed in.
 */
data class ConfirmedProof(
    val actor: String,
    val draft: ProofDraft,
    val reference: String,
    val session: DriverSessionClient? = null,
    val generation: Long? = null,
)
