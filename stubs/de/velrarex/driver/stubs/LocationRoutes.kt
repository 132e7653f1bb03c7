// Part of the stand-in server: availability, operational mode and tour-tracking leases.
package de.velrarex.driver.stubs

import java.util.UUID
import org.json.JSONObject

object LocationRoutes {
    const val NOTICE = "Musterfracht sieht während deiner Arbeitszeit den Standort dieses Geräts, " +
        "solange die App sichtbar gestartet wurde. Der letzte Punkt wird nach 30 Minuten gelöscht."

    class Lease(val id: String, val share: Boolean, var expires: Double, val absolute: Double) {
        var revision = 1L
        var sequence = 0L
        var closed: String? = null
        var position: JSONObject? = null
        fun live() = closed == null && now() < minOf(expires, absolute)
    }

    class Tracking(val id: String, val endsAt: Double, val interval: Int) {
        var ended = false
        var position: JSONObject? = null
        fun live() = !ended && now() < endsAt
    }

    val availability = mutableMapOf<String, Lease>()
    val operational = mutableMapOf<String, Lease>()
    /** Setup revision per actor while operational mode is configured. */
    val setup = mutableMapOf<String, Long>()
    val tracking = mutableMapOf<String, Tracking>()
    /** Answers by actor and command id, so a replayed command gets the same answer. */
    private val answered = mutableMapOf<String, StubReply>()

    fun now() = System.currentTimeMillis() / 1000.0

    /** Dispatch releases tour tracking for the driver. */
    fun releaseTracking(actor: String, seconds: Int = 28_800, interval: Int = 30): Tracking =
        Tracking(UUID.randomUUID().toString(), now() + seconds, interval).also { tracking[actor] = it }

    /** A server outage: the next this-many requests of these routes answer 503. */
    var unavailable = 0

    /** Handlers run on the server's threads, one at a time over this state. */
    private fun route(method: String, path: String, handler: (StubCall) -> StubReply) =
        StubServer.route(method, Regex(path)) { call ->
            synchronized(this) { if (unavailable > 0) StubReply.error(503, "unavailable").also { unavailable-- } else handler(call) }
        }

    fun register() {
        StubServer.onReset {
            availability.clear(); operational.clear(); setup.clear(); tracking.clear(); answered.clear(); unavailable = 0
            releaseTracking(StubServer.DRIVER)
        }
        releaseTracking(StubServer.DRIVER)
        route("GET", "/api/driver/v1/availability/capabilities") { call ->
            call.actor()
            StubReply.data(
                JSONObject().put("available", true).put("protocol", 1).put("separate_location_consent", true)
                    .put("starts_tour_tracking", false).put("page_size", JSONObject.NULL)
                    .put("ready_ttl_seconds", 180).put("absolute_seconds", 28_800).put("live_position_seconds", 180)
                    .put("last_position_retention_seconds", 1_800).put("receipt_recovery_seconds", 120)
                    .put("max_sample_age_seconds", 30).put("max_accuracy_m", 1_000),
            )
        }
        route("GET", "/api/driver/v1/availability/status") { call ->
            val lease = availability[call.actor()]
            val ready = lease?.live() == true
            val row = JSONObject().put("ready", ready).put("share_location", lease?.share ?: false)
                .put("readiness_state", when { lease == null -> "inactive"; ready -> "ready"; lease.closed != null -> lease.closed; else -> "expired" })
                .put("lease_id", lease?.id ?: JSONObject.NULL).put("as_of", now())
            lease?.let { row.put("revision", it.revision).put("expires_at", it.expires).put("absolute_expires_at", it.absolute) }
            StubReply.data(row)
        }
        route("POST", "/api/driver/v1/availability/(start|heartbeat|location|stop)") { call ->
            command(call) { actor, body -> availabilityCommand(actor, call.groups[0], body) }
        }
        route("GET", "/api/driver/v1/operational/capabilities") { call ->
            call.actor()
            StubReply.data(
                JSONObject().put("available", true).put("mode", "business_location")
                    .put("notice_version", "business-location-v1").put("notice_text", NOTICE)
                    .put("client_requires_visible_android_location_service", true).put("client_requires_foreground_start", true)
                    .put("changes_readiness", false).put("starts_tour_tracking", false).put("live_ttl_seconds", 180)
                    .put("absolute_seconds", 28_800).put("last_position_retention_seconds", 1_800)
                    .put("max_sample_age_seconds", 30).put("max_accuracy_m", 1_000),
            )
        }
        route("GET", "/api/driver/v1/operational/status") { call ->
            val actor = call.actor()
            val lease = operational[actor]
            val row = JSONObject().put("mode", "business_location").put("configured", setup.containsKey(actor))
                .put("location_active", lease?.live() == true).put("as_of", now())
                .put("lease_id", lease?.id ?: JSONObject.NULL)
            setup[actor]?.let { row.put("setup_revision", it).put("notice_version", "business-location-v1") }
            lease?.let {
                row.put("revision", it.revision).put("sequence", it.sequence).put("expires_at", it.expires)
                    .put("absolute_expires_at", it.absolute).put("closed_reason", it.closed ?: if (it.live()) JSONObject.NULL else "expired")
            }
            StubReply.data(row)
        }
        route("POST", "/api/driver/v1/operational/(configure|start|heartbeat|location|stop)") { call ->
            command(call) { actor, body -> operationalCommand(actor, call.groups[0], body) }
        }
        route("GET", "/api/driver/v1/tracking/lease") { call ->
            val lease = tracking[call.actor()]?.takeIf { it.live() }
            StubReply.data(
                JSONObject().put(
                    "lease",
                    lease?.let { JSONObject().put("lease_id", it.id).put("ends_at", it.endsAt).put("interval_seconds", it.interval) }
                        ?: JSONObject.NULL,
                ),
            )
        }
        route("POST", "/api/driver/v1/tracking/leases/([0-9a-f-]+)/(samples|stop)") { call ->
            command(call) { actor, body ->
                val lease = tracking[actor]?.takeIf { it.id == call.groups[0] } ?: return@command StubReply.error(404, "lease_not_found")
                if (!lease.live()) return@command StubReply.error(410, "lease_ended")
                if (call.groups[1] == "stop") {
                    lease.ended = true; lease.position = null
                    return@command StubReply.data(JSONObject().put("lease_id", lease.id).put("stopped", true))
                }
                val sample = sample(body) ?: return@command StubReply.error(422, "invalid_sample")
                lease.position = sample
                StubReply.data(JSONObject(sample.toString()).put("lease_id", lease.id).put("recorded_at", now()))
            }
        }
    }

    /**
     * Runs a command once per command id: a replay gets the first answer, a new command issued
     * more than 120 s ago (or in the future) is refused as stale.
     */
    private fun command(call: StubCall, run: (String, JSONObject) -> StubReply): StubReply {
        val actor = call.actor()
        val body = call.json()
        val key = actor + ":" + body.optString("command_id")
        answered[key]?.let { return it }
        if (body.has("issued_at") && now() - body.getDouble("issued_at") !in -30.0..120.0) {
            return StubReply.error(409, "command_stale")
        }
        return run(actor, body).also { if (it.status in 200..299) answered[key] = it }
    }

    /** A location sample at most 30 s old with an accuracy within (0, 1000] m, else null. */
    private fun sample(body: JSONObject): JSONObject? {
        val observed = body.optDouble("observed_at"); val accuracy = body.optDouble("accuracy_m")
        val lat = body.optDouble("latitude"); val lon = body.optDouble("longitude")
        if (now() - observed !in 0.0..30.0 || accuracy !in 0.0..1_000.0 || accuracy == 0.0) return null
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
        return JSONObject().put("latitude", lat).put("longitude", lon).put("accuracy_m", accuracy).put("observed_at", observed)
    }

    private fun receipt(operation: String, lease: Lease?) = JSONObject().put("operation", operation).put("recorded_at", now())
        .also { row -> lease?.let { row.put("lease_id", it.id).put("revision", it.revision) } }

    private fun availabilityCommand(actor: String, operation: String, body: JSONObject): StubReply {
        if (operation == "start") {
            if (body.opt("ready") != true || body.opt("share_location") !is Boolean) return StubReply.error(422, "invalid_start")
            availability[actor]?.takeIf { it.live() }?.closed = "withdrawn"
            val lease = Lease(UUID.randomUUID().toString(), body.getBoolean("share_location"), now() + 180, now() + 28_800)
            availability[actor] = lease
            return StubReply.data(receipt("start", lease))
        }
        val lease = availability[actor]?.takeIf { it.id == body.optString("lease_id") }
            ?: return StubReply.error(409, "lease_mismatch")
        when (operation) {
            "stop" -> {
                if (lease.live()) { lease.closed = "withdrawn"; lease.revision++ }
                lease.position = null
                return StubReply.data(receipt("stop", lease).put("location_deleted", true))
            }
            "heartbeat" -> {
                if (!lease.live()) return StubReply.error(409, "lease_ended")
                return extended(lease)
            }
        }
        if (!lease.live() || !lease.share) return StubReply.error(409, "location_not_shared")
        return located(lease, body)
    }

    private fun operationalCommand(actor: String, operation: String, body: JSONObject): StubReply {
        val current = operational[actor]
        when (operation) {
            "configure" -> {
                if (body.opt("acknowledged") != true || body.optString("notice_version") != "business-location-v1") {
                    return StubReply.error(422, "notice_not_acknowledged")
                }
                val revision = (setup[actor] ?: 0L) + 1
                setup[actor] = revision
                return StubReply.data(receipt("configure", null).put("setup_revision", revision).put("notice_version", "business-location-v1"))
            }
            "start" -> {
                val revision = setup[actor] ?: return StubReply.error(409, "not_configured")
                if (body.optLong("setup_revision") != revision || body.optString("source") != "authenticated_app_foreground") {
                    return StubReply.error(409, "setup_changed")
                }
                current?.takeIf { it.live() }?.closed = "replaced"
                val lease = Lease(UUID.randomUUID().toString(), true, now() + 180, now() + 28_800)
                operational[actor] = lease
                return StubReply.data(receipt("start", lease).put("sequence", lease.sequence))
            }
            "stop" -> {
                setup.remove(actor)
                current?.let { if (it.live()) it.closed = "stopped"; it.position = null }
                return StubReply.data(receipt("stop", null).put("location_deleted", true).put("automatic_restart_disabled", true))
            }
        }
        val lease = current?.takeIf { it.id == body.optString("lease_id") && it.live() }
            ?: return StubReply.error(409, "lease_ended")
        if (operation == "heartbeat") return extended(lease)
        return located(lease, body)
    }

    /** A heartbeat extends a live lease by 180 s, up to its absolute end. */
    private fun extended(lease: Lease): StubReply {
        lease.revision++; lease.expires = minOf(now() + 180, lease.absolute)
        return StubReply.data(receipt("heartbeat", lease))
    }

    /** A sample on a live lease; numbers only rise, and a sample the server never got leaves a gap. */
    private fun located(lease: Lease, body: JSONObject): StubReply {
        val sequence = body.optLong("sequence")
        if (sequence <= lease.sequence) return StubReply.error(409, "sequence_mismatch")
        lease.position = sample(body) ?: return StubReply.error(422, "invalid_sample")
        lease.sequence = sequence; lease.revision++
        return StubReply.data(receipt("location", lease).put("sequence", lease.sequence))
    }
}
