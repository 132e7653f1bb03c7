/*
 * Pairs a captured file with the proof draft it belongs to.
 */
package de.velrarex.driver

import java.io.File

internal data class PendingProofCapture(val file: File, val original: ProofDraft)
