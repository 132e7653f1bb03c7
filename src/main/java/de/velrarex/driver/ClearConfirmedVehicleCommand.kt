package de.velrarex.driver

internal suspend fun clearConfirmedVehicleCommand(journal: VehicleCommandJournal, p: PendingVehicleCommand) {
    journal.removeConfirmed(p.actor, p.command)
}
