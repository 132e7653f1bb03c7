/*
 * Sends the command, then removes its confirmed journal entry; if sending throws, the entry stays.
 */
package de.velrarex.driver

internal class SubmitVehicleCommand(
    private val session: DriverSessionClient,
    private val vehicleCommand: PendingVehicleCommand,
    private val journal: VehicleCommandJournal
) {
    suspend operator fun invoke() {
        session.submitVehicleV2(vehicleCommand)
        journal.removeConfirmed(vehicleCommand.actor, vehicleCommand.command)
    }
}
