package de.velrarex.driver

/**
 * Measured usable interior in whole centimetres.
 */
data class VehicleInteriorInput(val lengthCm: Int, val widthCm: Int, val heightCm: Int)
