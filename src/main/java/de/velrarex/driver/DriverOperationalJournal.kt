/*
 * Records one in-flight operation (configure, start or stop) with its raw command text in the
 * operational vault, so it can be read back later. begin writes only when pending finds nothing,
 * pending validates whatever is stored, and complete invalidates it.
 */
package de.velrarex.driver

import android.content.Context
import org.json.JSONObject
import java.util.UUID

class DriverOperationalJournal(context: Context, actor: String, private val family: String) {
    private val vault = DriverDeviceVault(context, UUID.fromString(actor), DriverVaultPurpose.OPERATIONAL)

    fun pending(): Pair<String, String>? {
        val entry = vault.load() ?: return null
        // An entry saved for another family is invalidated and treated as nothing pending.
        if (entry.device != family) {
            vault.invalidate()
            return null
        }
        val operation = entry.data.getString("operation")
        check(operation in setOf("configure", "start", "stop"))
        val wire = entry.data.getString("wire")
        check(wire.length <= 4_000)
        val command = JSONObject(wire)
        DriverDeviceProtocol.uuid(command.getString("command_id"))
        DriverDeviceProtocol.number(command, "issued_at")
        // Any failed check in pending throws rather than returning null.
        check(!command.has("latitude") && !command.has("longitude"))
        return operation to wire
    }

    fun begin(op: String, wire: String) {
        check(pending() == null && op in setOf("configure", "start", "stop"))
        val ticket = vault.prepareForWrite(op == "stop")
        val entry = JSONObject().put("operation", op).put("wire", wire)
        check(vault.save(family, entry, ticket))
    }

    fun complete() {
        vault.invalidate()
    }
}
