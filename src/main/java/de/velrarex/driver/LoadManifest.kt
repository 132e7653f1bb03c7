/*
 * Immutable value tying a manifest revision and stop count to one bay and its units.
 */
package de.velrarex.driver

data class LoadManifest(
    val revision: String,
    val stopCount: Int,
    val bay: LoadBay,
    val units: List<LoadUnit>,
)
