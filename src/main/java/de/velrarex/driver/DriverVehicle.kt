/*
 * Holds one vehicle's ids, class, plate, equipment flags and approval value.
 */
package de.velrarex.driver

data class DriverVehicle(
    val id: String,
    val driverId: String,
    val vehicleClass: String,
    val plate: String,
    val tailLift: Boolean,
    val trailerHitch: Boolean,
    val approval: String,
)
