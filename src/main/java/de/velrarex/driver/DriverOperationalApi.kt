/*
 * Sends operational requests for one actor and device epoch and rejects replies that break the
 * expected business-location contract. Every call goes through request, which forwards actor,
 * epoch, operation and optional body to the session. capabilities, status and send then check the
 * decoded object and throw on the first mismatch instead of returning a flag.
 */
package de.velrarex.driver

import java.util.UUID
import kotlin.math.abs

import org.json.JSONObject

/**
 * integer accepts only JSON Int or Long values of zero or more, so 3.0, -1 or a missing key all
 * throw IllegalArgumentException, and positive also rejects 0. command adds a random command_id
 * and issued_at in fractional seconds to the given object, so 12345 ms gives 12.345.
 */
class DriverOperationalApi(val session: DriverSessionClient, val actor: String, val epoch: Long) { fun request(op: String, body: String? = null): JSONObject = DriverDeviceProtocol.data(session.operationalRequest(actor, epoch, op, body)); companion object{ fun integer(r: JSONObject, k: String) = (r.opt(k)?.takeIf { value -> value is Int || value is Long } as? Number)?.toLong()?.also { require(it >= 0) } ?: throw IllegalArgumentException("Failed requirement."); fun positive(r: JSONObject, k: String) = integer(r, k).also { require(it > 0) }; fun command(fields: JSONObject = JSONObject()): String = fields.put("command_id", UUID.randomUUID().toString()).put("issued_at", System.currentTimeMillis() / 1000.0).toString() }
    /**
     * Any key that is missing, has the wrong type or differs from the listed value fails, and
     * notice_text must hold 1 to 8000 characters.
     */
    fun capabilities() = request("capabilities").also { check(it.getBoolean("available") && it.getString("mode") == "business_location" && it.getString("notice_version") == "business-location-v1" && it.getString("notice_text").let { text -> text.isNotEmpty() && text.length < 8001 } && it.getBoolean("client_requires_visible_android_location_service") && it.getBoolean("client_requires_foreground_start")); check(!it.getBoolean("changes_readiness") && !it.getBoolean("starts_tour_tracking")); mapOf("live_ttl_seconds" to 180, "absolute_seconds" to 28_800, "last_position_retention_seconds" to 1_800, "max_sample_age_seconds" to 30, "max_accuracy_m" to 1_000).forEach { p -> check(it.getInt(p.key) == p.value) } }
    /**
     * as_of may differ from the device clock by up to 30 seconds either way. With a lease present,
     * expires_at must not pass absolute_expires_at, and an active location needs an unexpired
     * lease with no closed_reason.
     */
    fun status() = request("status").also { check(it.getString("mode") == "business_location" && it.opt("configured") is Boolean && it.opt("location_active") is Boolean && abs(System.currentTimeMillis()/1000.0 - DriverDeviceProtocol.number(it, "as_of")) <= 30.0); if(it.getBoolean("configured")) { positive(it, "setup_revision"); check(it.getString("notice_version") == "business-location-v1") }; if(!it.isNull("lease_id")) { DriverDeviceProtocol.uuid(it.getString("lease_id")); positive(it, "revision"); integer(it, "sequence"); val expiry = (it.opt("expires_at") as? Number)?.toDouble()?.also { value -> require(value.isFinite() && value >= 0) } ?: throw IllegalArgumentException("Failed requirement."); require(expiry <= DriverDeviceProtocol.number(it, "absolute_expires_at")); if(it.getBoolean("location_active")) require(expiry > System.currentTimeMillis()/1000.0 && it.isNull("closed_reason")) } }
    /**
     * The reply must echo the operation. For heartbeat and location it must also echo the sent
     * lease_id, and for location the sent sequence, so body must be JSON that carries those keys.
     */
    fun send(op: String, body: String) = request(op, body).also { check(it.getString("operation") == op); DriverDeviceProtocol.number(it, "recorded_at"); val sent = JSONObject(body); if(op in setOf("heartbeat", "location")) check(it.getString("lease_id") == sent.getString("lease_id")); if(op == "location") check(integer(it, "sequence") == integer(sent, "sequence")); if(op in setOf("start", "heartbeat", "location")) { DriverDeviceProtocol.uuid(it.getString("lease_id")); positive(it, "revision") }; if(op == "start" || op == "location") integer(it, "sequence"); if(op == "configure") { positive(it, "setup_revision"); check(it.getString("notice_version") == "business-location-v1") }; if(op == "stop") check(it.getBoolean("location_deleted") && it.getBoolean("automatic_restart_disabled")) }
}
