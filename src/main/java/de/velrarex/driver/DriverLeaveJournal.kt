/*
 * Keeps at most one pending leave request per actor in a device vault keyed by the actor's UUID.
 * begin stores a request only when none is held, and read rebuilds and validates it. complete
 * drops the stored request only if it matches the one given, so a request must be completed before
 * another can begin.
 */
package de.velrarex.driver

import android.content.Context
import java.time.LocalDate
import java.util.UUID
import org.json.JSONObject

class DriverLeaveJournal(context: Context, private val actor: String) {
    private val vault = DriverDeviceVault(context, UUID.fromString(actor), DriverVaultPurpose.LEAVE)

    fun read(): PendingDriverLeave? = vault.load()?.let {
        require(it.device == actor && it.data.getString("actor") == actor)
        PendingDriverLeave(actor, it.data.getString("command_id"),
            LocalDate.parse(it.data.getString("start_date")), LocalDate.parse(it.data.getString("end_date")),
            it.data.getString("note")).also(PendingDriverLeave::validate)
    }

    fun begin(pending: PendingDriverLeave) {
        vault.singleFlight {
            require(pending.actor == actor && read() == null)
            val attempt = vault.prepareForWrite()
            check(vault.save(actor, JSONObject(pending.body()).put("actor", actor), attempt))
        }
    }

    fun complete(pending: PendingDriverLeave) {
        vault.singleFlight {
            // With nothing stored there is nothing to complete.
            val entry = read() ?: return@singleFlight
            require(
                entry.actor == pending.actor && entry.command == pending.command && entry.body() == pending.body(),
            )
            vault.invalidate()
        }
    }
}
