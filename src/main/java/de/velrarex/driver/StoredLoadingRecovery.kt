/*
 * Sealed result of recovering a stored loading, with exactly two cases. Handover holds private
 * values and, once its checks pass, copies the reference and person into an empty loading draft.
 * Complete wraps a StoredLoadingProof.
 */
package de.velrarex.driver

sealed interface StoredLoadingRecovery {
    class Handover internal constructor(
        private val actor: String,
        private val generation: Long,
        private val order: String,
        private val revision: Int,
        private val reference: String,
        private val person: String,
    ) : StoredLoadingRecovery {
        fun resumeEmptyDraft(draft: ProofDraft, owner: String?, currentGeneration: Long): ProofDraft {
            // Throws IllegalStateException unless owner, generation, order, revision and loading
            // stage match and the draft has no unsent data and no loading id.
            check(owner == actor && currentGeneration == generation &&
                draft.orderId == order && draft.revision == revision &&
                draft.stage == "loading" && !draft.hasUnsentData &&
                draft.loadingId == null)
            // Only the loading id and the person are restored, and every other draft field is
            // kept.
            return draft.copy(loadingId = reference, person = person)
        }

        /**
         * Keeps the reference and person out of logs.
         */
        override fun toString() = "StoredLoadingRecovery.Handover(<redacted>)"
    }

    class Complete internal constructor(val proof: StoredLoadingProof) : StoredLoadingRecovery
}
