package de.velrarex.driver

/**
 * Holds a proof draft together with its encoded string form.
 */
private data class ReviewedProofPhoto(val original: ProofDraft, val encoded: String)
