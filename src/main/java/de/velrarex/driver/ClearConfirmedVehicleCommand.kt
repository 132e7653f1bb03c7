/*
 * Removes the confirmed journal entry matching the command's actor and command.
 */
package de.velrarex.driver

internal suspend fun clearConfirmedVehicleCommand(journal: VehicleCommandJournal, vehicleCommand: PendingVehicleCommand) {
    journal.removeConfirmed(vehicleCommand.actor, vehicleCommand.command)
}
