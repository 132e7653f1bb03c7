/*
 * Data class pairing a ProofDraft with an encoded string.
 */
package de.velrarex.driver

internal data class ReviewedProofPhoto(val original: ProofDraft, val encoded: String)
