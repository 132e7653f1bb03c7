/*
 * Wraps the session's availability requests for one actor and epoch and checks each reply field by
 * field. `capabilities` requires the exact protocol and timing values this client relies on.
 * `status` parses the current readiness. `send` transmits a prepared command and checks that the
 * reply matches it. In `status` and `send`, any failed reply check becomes
 * `DriverAvailabilityReplyUnconfirmed`, and `status` lets `DriverApiError` and
 * `DriverWelcomeUnauthorized` through unchanged.
 */
package de.velrarex.driver

import org.json.JSONObject

class DriverAvailabilityApi(private val session: DriverSessionClient, private val actor: String, private val epoch: Long) {
    init { DriverDeviceProtocol.uuid(actor) }
    private fun data(body: String) = DriverDeviceProtocol.data(body)
    /**
     * Requires a real JSON boolean, so a string like "true" or a number fails here instead of
     * being coerced by `getBoolean`.
     */
    private fun flag(row: JSONObject, name: String): Boolean {
        require(row.opt(name) is Boolean); return row.getBoolean(name)
    }
    /**
     * Accepts only integral JSON numbers above zero; a missing key, a double such as 1.0, a string
     * or 0 fails the `require`.
     */
    private fun positiveInteger(row: JSONObject, name: String): Long {
        val value = row.opt(name); require(value is Int || value is Long)
        return value.toLong().also { require(it > 0L) }
    }
    fun capabilities(): Boolean {
        val row = data(session.availabilityRequest(actor, epoch, "capabilities"))
        // Only an explicit false means "not offered"; a missing key falls through and fails the
        // checks below with an exception.
        if (row.opt("available") == false) return false
        require(
            flag(row, "available") && row.getInt("protocol") == 1 && flag(row, "separate_location_consent") &&
                !flag(row, "starts_tour_tracking") && row.isNull("page_size"),
        )
        // Several limits must match values checked elsewhere: 120 s equals the command age limit
        // in `send`, 30 s the location sample age, and 1000 m the accuracy limit in
        // `DriverAvailabilityCommand.location`.
        mapOf(
            "ready_ttl_seconds" to 180, "absolute_seconds" to 28_800, "live_position_seconds" to 180,
            "last_position_retention_seconds" to 1_800, "receipt_recovery_seconds" to 120,
            "max_sample_age_seconds" to 30, "max_accuracy_m" to 1_000,
        ).forEach { (key, value) -> require(row.getInt(key) == value) }
        return true
    }
    fun status(): DriverAvailabilityStatus = try {
        val row = data(session.availabilityRequest(actor, epoch, "status"))
        val ready = flag(row, "ready"); val shares = flag(row, "share_location")
        val state = row.getString("readiness_state")
        // `ready` must agree with the state, being true exactly when `readiness_state` is "ready".
        require(state in setOf("inactive", "ready", "expired", "withdrawn", "ended") && ready == (state == "ready"))
        val lease = if (row.isNull("lease_id")) null else DriverDeviceProtocol.uuid(row.getString("lease_id"))
        // `has` is also true for a JSON null, which then fails `positiveInteger` and is reported
        // as unconfirmed.
        val revision = if (row.has("revision")) positiveInteger(row, "revision") else null
        val expires = if (row.has("expires_at")) DriverDeviceProtocol.number(row, "expires_at") else null
        val absolute = if (row.has("absolute_expires_at")) DriverDeviceProtocol.number(row, "absolute_expires_at") else null
        // A ready row must carry all four lease fields with `expires` not after `absolute`;
        // expires 1000 with absolute 900 is rejected.
        require(!ready || (lease != null && revision != null && expires != null && absolute != null && expires <= absolute))
        DriverAvailabilityStatus(ready, state, shares, lease, revision, expires, absolute, DriverDeviceProtocol.number(row, "as_of"))
    } catch (error: DriverApiError) { throw error } catch (error: DriverWelcomeUnauthorized) { throw error } catch (_: Exception) {
        throw DriverAvailabilityReplyUnconfirmed()
    }
    fun send(command: DriverAvailabilityCommand): DriverAvailabilityReceipt {
        require(command.actor == actor && command.epoch == epoch)
        // Age is in seconds; a negative age, more than 120 s, or more than 30 s for a location
        // command is refused before anything is sent.
        val age = System.currentTimeMillis() / 1_000.0 - command.issued
        require(age in 0.0..120.0 && (command.operation != "location" || age <= 30.0))
        // Claiming before the request means a location sample counts as used even if the request
        // below throws.
        command.claimLocation()
        val reply = session.availabilityRequest(actor, epoch, command.operation, command.body())
        // Only reply parsing is inside this try; failures from the request itself propagate
        // unchanged.
        return try {
            val row = data(reply)
            val lease = DriverDeviceProtocol.uuid(row.getString("lease_id"))
            // A start command has no lease yet and accepts whatever lease the server assigns;
            // other commands must get their own lease back.
            require(row.getString("operation") == command.operation && (command.lease == null || command.lease == lease))
            val revision = positiveInteger(row, "revision")
            if (command.operation == "start") require(revision == 1L)
            if (command.operation == "stop") require(flag(row, "location_deleted"))
            // A sequence is read only for commands that carry one; otherwise it stays null and the
            // equality check passes.
            val sequence = if (command.sequence != null) positiveInteger(row, "sequence") else null
            require(sequence == command.sequence)
            DriverAvailabilityReceipt(lease, command.operation, revision, DriverDeviceProtocol.number(row, "recorded_at"), sequence)
        } catch (_: Exception) {
            throw DriverAvailabilityReplyUnconfirmed()
        }
    }
}
