/*
 * Immutable result of DriverLoadingParser.detail: floor size, payload, obstacles, units, stops and
 * per-segment weights for one vehicle revision.
 */
package de.velrarex.driver

data class DriverLoadingPlan(
    val id: String, val vehicle: String, val plate: String, val test: Boolean,
    val length: Int, val width: Int, val payload: Double, val obstacles: List<LoadingFloorRect>,
    val units: List<DriverLoadingUnit>, val stops: List<DriverLoadingStop>, val weights: List<Double>,
    val vehicleId: String, val vehicleRevision: Int
)
