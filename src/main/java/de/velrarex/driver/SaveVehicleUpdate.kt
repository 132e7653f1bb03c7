/*
 * Forwards the edited core vehicle fields to the session's update call.
 */
package de.velrarex.driver

suspend fun saveVehicleUpdate(session: DriverSessionClient, vehicle: DriverVehicle, values: VehicleCoreInput) {
    session.updateVehicle(vehicle, values.vehicleClass, values.plate, values.tailLift, values.trailerHitch)
}
