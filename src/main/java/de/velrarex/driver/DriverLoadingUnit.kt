/*
 * Holds one placed unit; pickup and delivery are server point numbers, and rotated means rect
 * holds the turned footprint.
 */
package de.velrarex.driver

data class DriverLoadingUnit(
    val id: String,
    val label: String,
    val rect: LoadingFloorRect,
    val pickup: Int,
    val delivery: Int,
    val existing: Boolean,
    val rotated: Boolean,
    val weight: Double,
)
