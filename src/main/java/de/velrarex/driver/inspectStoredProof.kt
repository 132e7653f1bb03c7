package de.velrarex.driver

import kotlin.jvm.internal.Ref

/**
 * Submit the candidate draft to the owner-scoped proof inspector.
 */
internal suspend fun inspectStoredProof(
    session: DriverSessionClient,
    candidate: Ref.ObjectRef<ProofDraft>,
    proofOwner: String,
    proofGeneration: Long,
): ProofReceipt {
    requireProofOwner(proofOwner, session, proofGeneration)
    // element is read after the check, so the draft inspected is whatever the ref then holds.
    return session.inspectProof(candidate.element, proofOwner, proofGeneration)
}
