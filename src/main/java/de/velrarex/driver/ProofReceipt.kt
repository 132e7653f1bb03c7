/*
 * Immutable value tying an order revision to a reference and media hashes.
 */
package de.velrarex.driver

data class ProofReceipt(val orderId: String, val revision: Int, val reference: String, val hashes: List<String>)
