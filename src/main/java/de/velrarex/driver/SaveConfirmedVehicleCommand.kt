/*
 * Saves the command to the journal together with the one it replaces, which may be null, once the
 * session's actor still equals currentActor.
 */
package de.velrarex.driver

internal class SaveConfirmedVehicleCommand(
    private val session: DriverSessionClient,
    private val currentActor: String,
    private val journal: VehicleCommandJournal,
    private val vehicleCommand: PendingVehicleCommand,
    private val replaced: PendingVehicleCommand?
) {
    suspend operator fun invoke() {
        if (session.confirmedActor() != currentActor) error("Check failed.")
        journal.save(
            vehicleCommand,
            replaced
        )
    }
}
