/*
 * Resolution of a stored command is delegated to the session's V2 resolver.
 */
package de.velrarex.driver

internal suspend fun resolveStoredVehicleCommand(
    session: DriverSessionClient, vehicleCommand: PendingVehicleCommand,
): Boolean = session.resolveVehicleV2(vehicleCommand)
