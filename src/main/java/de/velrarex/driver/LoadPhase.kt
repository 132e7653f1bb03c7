/*
 * Immutable per-stop snapshot of the onboard unit ids, their total weight and optional centre
 * coordinates.
 */
package de.velrarex.driver

data class LoadPhase(
    val stop: Int,
    val onboardUnitIds: List<String>,
    val totalKg: Double,
    val estimatedCentreXmm: Double?,
    val estimatedCentreYmm: Double?,
)
