/*
 * Reads the confirmed actor first, then reads that actor's journal entry and fetches the vehicle
 * page at the current offset, returning all three.
 */
package de.velrarex.driver

import androidx.compose.runtime.MutableIntState

internal class LoadVehicleV2State(
    private val session: DriverSessionClient,
    private val journal: VehicleCommandJournal,
    private val offsetState: MutableIntState
) {
    suspend fun load(): Triple<String, PendingVehicleCommand?, VehicleV2Page> {
        val actor = session.confirmedActor()

        return Triple(
            actor,
            journal.read(actor),
            session.fetchVehicleV2(offsetState.intValue)
        )
    }
}
