package de.velrarex.driver

/**
 * The core data reported for a vehicle: class key, normalised plate, tail lift and hitch.
 */
data class VehicleCoreInput(val vehicleClass: String, val plate: String, val tailLift: Boolean, val trailerHitch: Boolean)
