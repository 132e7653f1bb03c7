package de.velrarex.driver

internal suspend fun resolveStoredVehicleCommand(
    session: DriverSessionClient, p: PendingVehicleCommand,
): Boolean = session.resolveVehicleV2(p)
