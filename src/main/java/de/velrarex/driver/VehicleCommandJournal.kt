package de.velrarex.driver

import android.content.Context
import org.json.JSONObject

/**
 * Keeps at most one unconfirmed specification command per actor on this device, so it survives a
 * restart until the server confirms or cancels it.
 */
class VehicleCommandJournal(context: Context) {
    private companion object {
        val gate = Any()
    }

    private val prefs = context.getSharedPreferences("vehicle_command_journal_v1", Context.MODE_PRIVATE)

    fun read(actor: String): PendingVehicleCommand? = synchronized(gate) {
        prefs.getString(actor, null)?.let { JSONObject(it) }?.let {
            PendingVehicleCommand(actor, it.getString("command"), it.getString("body")).also(PendingVehicleCommand::validate)
        }
    }

    fun save(vehicleCommand: PendingVehicleCommand, replaced: PendingVehicleCommand?) {
        synchronized(gate) {
            vehicleCommand.validate()
            // Another stored entry is kept unless it is the one this command replaces.
            val stored = read(vehicleCommand.actor)
            require(stored == null || stored == replaced)
            check(prefs.edit().putString(vehicleCommand.actor, JSONObject().put("command", vehicleCommand.command).put("body", vehicleCommand.body).toString()).commit())
        }
    }

    fun removeConfirmed(actor: String, command: String) {
        synchronized(gate) {
            if (read(actor)?.command == command) check(prefs.edit().remove(actor).commit())
        }
    }
}
