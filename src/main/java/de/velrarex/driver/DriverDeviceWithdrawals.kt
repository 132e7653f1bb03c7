/*
 * Keeps a queue of device withdrawal commands for each actor in an encrypted DriverDeviceVault and
 * replays them against DriverDeviceApi until each is revoked. enqueue merges a new command into
 * the stored list, and save writes the list back and keeps a plain SharedPreferences set of actors
 * whose queue is non-empty. drain walks one actor's queue: it first turns a pending enrollment
 * into a grant, then revokes it and removes the entry once the server confirms. drainAll repeats
 * drain for the indexed actors, and every read-modify-write of a queue runs under the shared gate
 * lock.
 */
package de.velrarex.driver

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class DriverDeviceWithdrawals(
    private val context: Context,
    private val api: DriverDeviceApi
) {
    private companion object {
        /**
         * Held by the companion, so one lock is shared by every instance in the process rather
         * than by one object.
         */
        val gate = Any()
    }

    /**
     * Holds, as strings, the actors whose queue is non-empty; drainAll reads it to decide which
     * vaults to visit.
     */
    private val index: SharedPreferences = context.getSharedPreferences(
        "device_withdrawal_index_v1",
        Context.MODE_PRIVATE
    )

    private fun vault(actor: UUID) =
        DriverDeviceVault(
            context,
            actor,
            DriverVaultPurpose.WITHDRAWAL
        )

    private fun items(vault: DriverDeviceVault): JSONArray =
        vault.load()?.data?.getJSONArray("items") ?: JSONArray()

    private fun save(actor: UUID, vault: DriverDeviceVault, items: JSONArray) {
        // Allows at most 20 commands per actor; a longer list throws IllegalArgumentException
        // before anything is written.
        require(items.length() <= 20)
        // An empty queue drops the vault and removes the actor from the index instead of storing
        // an empty list.
        if (items.length() == 0) {
            vault.invalidate()
            index.edit()
                .putStringSet(
                    "actors",
                    index.getStringSet("actors", emptySet()).orEmpty() -
                        actor.toString()
                )
                .commit()
            return
        }

        val transaction = vault.prepareForWrite()
        // The first entry's device_id is passed with the payload, and the whole list is stored as
        // one object under items.
        val encrypted = vault.save(
            items.getJSONObject(0).getString("device_id"),
            JSONObject().put("items", items),
            transaction
        )
        // A failed vault write throws here, before the actor is added to the index.
        check(encrypted)
        val actors = index.getStringSet("actors", emptySet()).orEmpty() +
            actor.toString()
        // The index is capped at 64 actors; a 65th throws and leaves the index unchanged, although
        // the vault write above has already happened.
        require(actors.size <= 64)
        check(index.edit().putStringSet("actors", actors).commit())
    }

    fun enqueue(
        actor: UUID,
        device: String,
        grant: String?,
        parent: String? = null,
        enrollmentCommand: String? = null,
        started: Double = 0.0
    ) {
        // Called on the device and grant ids before the lock is taken; its result is not used
        // here.
        DriverDeviceProtocol.uuid(device)
        grant?.let { DriverDeviceProtocol.uuid(it) }
        synchronized(gate) {
            val vault = vault(actor)
            val existing = items(vault)
            val next = JSONArray()
            var exists = false
            // With a grant, an entry with the same grant_id only marks the command as present.
            // Without a grant, an entry for the same device and enrollment command that already
            // has a grant counts as done. A still-pending entry for that device and command is
            // dropped, so the new command replaces it with a fresh command_id and start time.
            for (index in 0 until existing.length()) {
                val item = existing.getJSONObject(index)
                if (grant != null && item.optString("grant_id") == grant) {
                    exists = true
                }
                if (
                    grant == null &&
                    item.has("grant_id") &&
                    enrollmentCommand != null &&
                    item.optString("enrollment_command") == enrollmentCommand &&
                    item.getString("device_id") == device
                ) {
                    exists = true
                }
                if (
                    grant != null ||
                    item.has("grant_id") ||
                    enrollmentCommand == null ||
                    item.optString("enrollment_command") != enrollmentCommand ||
                    item.getString("device_id") != device
                ) {
                    next.put(item)
                }
            }
            if (!exists) {
                val command = JSONObject()
                    .put("device_id", device)
                    .put("command_id", UUID.randomUUID().toString())
                if (grant == null) {
                    // A pending enrollment needs a 43-character parent token, its enrollment
                    // command and a positive start time, because drain uses them to fetch the
                    // grant; if any is missing, this throws.
                    require(
                        parent != null &&
                            parent.matches(Regex("[A-Za-z0-9_-]{43}")) &&
                            enrollmentCommand != null &&
                            started > 0.0
                    )
                    command.put("parent_token", parent)
                        .put(
                            "enrollment_command",
                            DriverDeviceProtocol.uuid(enrollmentCommand)
                        )
                        .put("started_at", started)
                } else {
                    // A known grant can be revoked directly, so no token or start time is stored.
                    command.put("grant_id", grant)
                    enrollmentCommand?.let { command.put("enrollment_command", it) }
                }
                next.put(command)
            }
            save(actor, vault, next)
        }
    }

    fun enqueue(actor: UUID, step: DriverDeviceJournal.Step) {
        // Only a step in enroll_pending passes its command, so a step with no grant in any other
        // state fails the require in the full enqueue.
        enqueue(
            actor,
            step.device,
            step.access?.grant,
            step.parent,
            if (step.state == "enroll_pending") step.command else null,
            step.started
        )
    }

    fun drain(actor: UUID): Boolean {
        val vault = vault(actor)
        // Works on a deep copy taken under the lock, so network calls run without holding gate,
        // and each change re-reads the stored list and matches on command_id. Returns true only if
        // every copied entry was revoked or expired. The first failure or exception returns false
        // and leaves that entry and later ones queued.
        return vault.singleFlight {
            val commands = synchronized(gate) {
                val items = items(vault)
                List(items.length()) { JSONObject(items.getJSONObject(it).toString()) }
            }
            val key = DriverDeviceKey(actor)
            for (command in commands) {
                try {
                    val device = DriverDeviceProtocol.uuid(command.getString("device_id"))
                    val commandId = DriverDeviceProtocol.uuid(command.getString("command_id"))
                    var grant = command.takeIf { it.has("grant_id") }
                        ?.getString("grant_id")
                        ?.let { DriverDeviceProtocol.uuid(it) }
                    if (grant == null) {
                        // Ages are in seconds: a started_at of 1000.0 read at 1130 s gives 130,
                        // which is past the limit below.
                        val age = System.currentTimeMillis() / 1_000.0 -
                            DriverDeviceProtocol.number(command, "started_at")
                        // An enrollment timed in the future stops the drain; the entry stays queued.
                        if (age < 0.0) return@singleFlight false
                        // One older than 120 s can no longer be recovered from the server, so its
                        // entry is removed and the drain goes on with the next.
                        if (age > 120.0) {
                            synchronized(gate) {
                                val items = items(vault)
                                (0 until items.length())
                                    .firstOrNull { items.getJSONObject(it).getString("command_id") == commandId }
                                    ?.let { items.remove(it) }
                                save(actor, vault, items)
                            }
                            continue
                        }
                        val parent = command.getString("parent_token")
                        val enrollment = DriverDeviceProtocol.uuid(
                            command.getString("enrollment_command")
                        )
                        // The grant is stored in the entry and the parent token removed before
                        // revoking, so if this revoke fails, a later drain revokes directly.
                        grant = api.enrollmentResult(parent, device, enrollment, key).grant
                        synchronized(gate) {
                            val withGrant = items(vault)
                            for (index in 0 until withGrant.length()) {
                                if (withGrant.getJSONObject(index).getString("command_id") == commandId) {
                                    withGrant.getJSONObject(index)
                                        .put("grant_id", grant)
                                        .remove("parent_token")
                                }
                            }
                            save(actor, vault, withGrant)
                        }
                    }
                    // A false answer stops the drain with the entry still queued, now holding any
                    // grant that was just fetched.
                    if (!api.revoke(grant, device, commandId, key)) return@singleFlight false
                    synchronized(gate) {
                        val items = items(vault)
                        // Only the entry with this command_id is removed; commands enqueued in the
                        // meantime are kept.
                        save(
                            actor,
                            vault,
                            JSONArray().apply {
                                for (index in 0 until items.length()) {
                                    val item = items.getJSONObject(index)
                                    if (item.getString("command_id") != commandId) put(item)
                                }
                            }
                        )
                    }
                } catch (_: Exception) {
                    return@singleFlight false
                }
            }
            true
        }
    }

    fun drainAll(): Boolean {
        val stored = index.getStringSet("actors", emptySet()).orEmpty()
        require(stored.size <= 64)
        // all stops at the first actor whose drain returns false or throws, and leaves the
        // remaining actors for a later call.
        return stored.all {
            try {
                drain(UUID.fromString(DriverDeviceProtocol.uuid(it)))
            } catch (_: Exception) {
                false
            }
        }
    }
}
