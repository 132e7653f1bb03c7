/*
 * Holds an offer count and a sound warning; either may be null.
 */
package de.velrarex.driver

data class DriverOfferSummary(val count: Int?, val soundWarning: String?)
