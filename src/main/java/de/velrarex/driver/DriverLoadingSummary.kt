/*
 * Holds one list entry, shown as a card with vehicle, plate, creation text and test marker.
 */
package de.velrarex.driver

data class DriverLoadingSummary(
    val id: String,
    val vehicle: String,
    val plate: String,
    val created: String,
    val test: Boolean,
)
