/*
 * One validated freight item; TourDetailParser fills sizes in centimetres, weight in kilograms.
 */
package de.velrarex.driver

data class TourFreight(
    val description: String,
    val quantity: Int,
    val carrier: String,
    val length: Double,
    val width: Double,
    val height: Double,
    val weight: Double,
    val stackability: String,
    val special: Boolean,
)
