/*
 * Pairs an availability flag with a list of loading summaries.
 */
package de.velrarex.driver

data class DriverLoadingList(
    val available: Boolean,
    val items: List<DriverLoadingSummary>,
)
