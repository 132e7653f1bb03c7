/*
 * Groups core and cargo inputs with optional size and weight figures, each nullable.
 */
package de.velrarex.driver

data class VehicleSpecificationInput(
    val core: VehicleCoreInput,
    val cargo: VehicleInteriorInput,
    val payloadKg: Int?,
    val rearOpeningWidthCm: Int?,
    val rearOpeningHeightCm: Int?,
    val liftCapacityKg: Int?,
    val grossWeightKg: Int?
)
