/*
 * Describes one cargo unit with its stops, millimetre size and weight; mayRotateFloor can also be
 * null, apart from true or false.
 */
package de.velrarex.driver

data class LoadUnit(
    val id: String,
    val pickupStop: Int,
    val deliveryStop: Int,
    val lengthMm: Int,
    val widthMm: Int,
    val heightMm: Int,
    val weightKg: Double,
    val mayRotateFloor: Boolean?,
    val existingPosition: LoadRectangle? = null,
    val requiresSpecialHandling: Boolean = false,
)
