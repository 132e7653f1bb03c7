/*
 * Removes a confirmed command from the journal only when the session's confirmed actor matches the
 * command's actor; otherwise error throws.
 */
package de.velrarex.driver

internal class RemoveConfirmedVehicleCommand(
    private val session: DriverSessionClient,
    private val vehicleCommand: PendingVehicleCommand,
    private val journal: VehicleCommandJournal
) {
    suspend operator fun invoke() {
        if (session.confirmedActor() != vehicleCommand.actor) error("Check failed.")
        journal.removeConfirmed(vehicleCommand.actor, vehicleCommand.command)
    }
}
