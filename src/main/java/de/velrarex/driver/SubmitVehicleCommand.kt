package de.velrarex.driver

internal class SubmitVehicleCommand(
    private val session: DriverSessionClient,
    private val p: PendingVehicleCommand,
    private val journal: VehicleCommandJournal
) {
    suspend operator fun invoke() {
        session.submitVehicleV2(p)
        // Cleared only after submit returns; a throwing submit keeps the journal entry.
        journal.removeConfirmed(p.actor, p.command)
    }
}
