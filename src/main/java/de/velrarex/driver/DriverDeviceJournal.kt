/*
 * Keeps a device's enrollment and refresh progress as a three-state record in the vault, so an
 * interrupted exchange can be resumed or refused. load parses and validates the stored JSON into a
 * Step. beginEnrollment and beginRefresh write a pending state with a fresh command id, and
 * complete writes the ready state once new access arrives. Every write passes the ticket the vault
 * issued. complete first reloads the record and saves only if command, state, device and ticket
 * still match the step it was given.
 */
package de.velrarex.driver

import java.util.UUID
import org.json.JSONObject

class DriverDeviceJournal(val vault: DriverDeviceVault) {
    /**
     * Snapshot of one stored record. started is 0.0 when there is no command and received is 0.0
     * when there is no access, and toString hides all field values.
     */
    class Step(val state: String, val device: String, val identifier: String, val command: String?, val started: Double, val parent: String?, val access: DriverDeviceAccess?, val received: Double, val ticket: Long) {
        override fun toString() = "DriverDeviceJournal.Step(<redacted>)"
    }
    fun load(): Step? {
        // A missing vault entry yields null, while malformed or inconsistent data fails with an
        // exception instead of returning a Step.
        val entry = vault.load() ?: return null
        val json = entry.data
        val state = json.getString("state")
        require(state in setOf("ready", "enroll_pending", "refresh_pending")); val identifier = json.getString("identifier"); require(identifier.length <= 254 && identifier.none(Char::isISOControl))
        // Stored access must belong to the same device as the vault entry.
        val access = if (json.has("access")) DriverDeviceAccess.stored(json.getJSONObject("access")) else null; require(access == null || access.device == entry.device); val command = if (json.has("command_id")) DriverDeviceProtocol.uuid(json.getString("command_id")) else null
        val started = command?.let { DriverDeviceProtocol.number(json, "started_at") } ?: 0.0; val parent = if (json.has("parent_token")) json.getString("parent_token") else null; val received = access?.let { DriverDeviceProtocol.number(json, "received_at") } ?: 0.0
        // Each state permits only its own combination of stored fields.
        require(when (state) { "ready" -> access != null && command == null && parent == null; "enroll_pending" -> access == null && command != null && parent != null && parent.matches(Regex("[A-Za-z0-9_-]{43}")); else -> access != null && command != null && parent == null })
        return Step(state, entry.device, identifier, command, started, parent, access, received, entry.ticket)
    }
    fun beginEnrollment(identifier: String, parent: String): Step {
        // Beginning again with the same parent token while that enrollment is still pending is
        // refused with DriverDeviceRecoveryRequired instead of starting a second command.
        require(identifier.length <= 254 && identifier.none(Char::isISOControl) && parent.matches(Regex("[A-Za-z0-9_-]{43}"))); val current = load(); if (current?.state == "enroll_pending" && current.parent == parent) throw DriverDeviceRecoveryRequired()
        // An existing device id is kept across re-enrollment, and only a missing record gets a new
        // random one. The ticket from prepareForWrite travels in the returned Step to complete.
        val device = current?.device ?: UUID.randomUUID().toString(); val command = UUID.randomUUID().toString(); val started = System.currentTimeMillis() / 1000.0; val ticket = vault.prepareForWrite()
        // The check message lambda throws, so a refused save surfaces as
        // DriverDeviceLocallyStopped rather than IllegalStateException.
        check(vault.save(device, JSONObject().put("state", "enroll_pending").put("identifier", identifier).put("command_id", command).put("started_at", started).put("parent_token", parent), ticket)) { throw DriverDeviceLocallyStopped() }
        return Step("enroll_pending", device, identifier, command, started, parent, null, 0.0, ticket)
    }
    fun beginRefresh(): Step {
        // A record that is already pending is returned unchanged as long as it is still inside the
        // recovery window.
        val current = load() ?: throw DriverDeviceRecoveryRequired(); if (current.state != "ready") { checkRecoveryWindow(current); return current }
        // Expired access needs recovery; refreshes are limited to one per 30 seconds.
        val access = current.access ?: throw DriverDeviceRecoveryRequired(); val now = System.currentTimeMillis() / 1000.0; if (access.absolute <= now || access.idle <= now) throw DriverDeviceRecoveryRequired(); check(now - current.received >= 30) { throw DriverDeviceCooldown() }; val command = UUID.randomUUID().toString(); val started = now
        // received_at and access are carried over unchanged, so the cooldown and expiry checks
        // still see the last successful values. The existing ticket is reused.
        check(vault.save(current.device, JSONObject().put("state", "refresh_pending").put("identifier", current.identifier).put("command_id", command).put("started_at", started).put("received_at", current.received).put("access", access.json()), current.ticket)) { throw DriverDeviceLocallyStopped() }
        return Step("refresh_pending", current.device, current.identifier, command, started, null, access, current.received, current.ticket)
    }
    // A pending step may only be resumed within 120 seconds of its start.
    fun checkRecoveryWindow(step: Step) { val age = System.currentTimeMillis() / 1000.0 - step.started; require(step.command != null && age >= 0 && age <= 120) { throw DriverDeviceRecoveryRequired() } }
    fun complete(step: Step, access: DriverDeviceAccess): Boolean {
        // Returning false instead of throwing tells the caller that the record was replaced or
        // removed after the step began.
        val current = load() ?: return false; if (current.command != step.command || current.state != step.state || current.device != step.device || current.ticket != step.ticket) return false; require(access.device == step.device && when (step.state) {
            "enroll_pending" -> access.rotation == 0L; "refresh_pending" -> step.access != null && access.grant == step.access.grant && access.rotation == Math.addExact(step.access.rotation, 1L) && access.absolute == step.access.absolute; else -> false })
        // received_at is reset to now, which restarts the 30-second refresh cooldown.
        return vault.save(step.device, JSONObject().put("state", "ready").put("identifier", step.identifier).put("received_at", System.currentTimeMillis() / 1000.0).put("access", access.json()), step.ticket)
    }
}
