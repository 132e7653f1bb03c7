/*
 * Bundles a driver vehicle, snapshot text, specification draft and approval flag.
 */
package de.velrarex.driver

data class VehicleV2Item(
    val core: DriverVehicle,
    val snapshot: String,
    val seed: VehicleSpecificationDraft,
    val technicallyApproved: Boolean
)
