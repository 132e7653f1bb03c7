/*
 * Keeps a stored loading reference and photo count public, while actor, generation, order and
 * revision stay private and are only compared. Both match methods require the caller's owner and
 * generation to equal the stored ones before checking a tour or a draft.
 */
package de.velrarex.driver

class StoredLoadingProof internal constructor(
    private val actor: String,
    private val generation: Long,
    private val order: String,
    private val revision: Int,
    val reference: String,
    val photoCount: Int,
) {
    /**
     * False for a null tour; otherwise the tour must share the stored id and revision and still be
     * in loading.
     */
    fun matches(tour: TourDetail?, owner: String?, currentGeneration: Long) = owner == actor &&
        currentGeneration == generation && tour != null && tour.id == order &&
        tour.revision == revision && tour.state == "loading"

    /**
     * Beyond the tour checks, the draft must hold no unsent data and no loading id yet.
     */
    fun matchesEmptyDraft(draft: ProofDraft?, owner: String?, currentGeneration: Long) = owner == actor &&
        currentGeneration == generation && draft != null && draft.orderId == order &&
        draft.revision == revision && draft.stage == "loading" &&
        !draft.hasUnsentData && draft.loadingId == null

    /**
     * Hides every field, the public reference included.
     */
    override fun toString() = "StoredLoadingProof(<redacted>)"
}
