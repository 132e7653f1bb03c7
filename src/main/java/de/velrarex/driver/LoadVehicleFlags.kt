/*
 * Returns whether the session reports hasVehicleV2 and whether the journal holds a pending command
 * for the confirmed actor.
 */
package de.velrarex.driver

import android.content.Context

suspend fun loadVehicleFlags(session: DriverSessionClient, context: Context): Pair<Boolean, Boolean> {
    val actor = session.confirmedActor()
    val journal = VehicleCommandJournal(context)
    val pending = journal.read(actor)
    return Pair(session.hasVehicleV2(), pending != null)
}
