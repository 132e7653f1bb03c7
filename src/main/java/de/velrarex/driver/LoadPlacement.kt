/*
 * Immutable record placing one unit, by id, on a floor rectangle, with a rotation flag.
 */
package de.velrarex.driver

data class LoadPlacement(
    val unitId: String,
    val rectangle: LoadRectangle,
    val rotated: Boolean,
)
