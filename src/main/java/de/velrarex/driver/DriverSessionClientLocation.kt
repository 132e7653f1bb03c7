package de.velrarex.driver

import android.content.Context
import android.os.SystemClock
import java.util.UUID
import org.json.JSONObject

// The session's requests for availability, operational mode and tour tracking. Reads without a
// body are GETs, commands are POSTs, each under the feature's path.

private fun DriverSessionClient.featureRequest(feature: String, actor: String, epoch: Long, operation: String, body: String?): String {
    requireOwner(actor, epoch)
    return request(if (body == null) "GET" else "POST", "/api/driver/v1/$feature/$operation", body)
}

fun DriverSessionClient.availabilityRequest(actor: String, epoch: Long, operation: String, body: String? = null): String =
    featureRequest("availability", actor, epoch, operation, body)

fun DriverSessionClient.operationalRequest(actor: String, epoch: Long, operation: String, body: String?): String =
    featureRequest("operational", actor, epoch, operation, body)

/**
 * Captures the access token now, while it still belongs to actor and epoch; the returned call (run
 * on IO) sends the stop even after the session changed and is true only when the server confirms
 * the location deleted. Null when the session is no longer that actor's.
 */
private fun DriverSessionClient.captureStop(feature: String, actor: String, epoch: Long, operation: String, body: String): (() -> Boolean)? {
    val parent = try {
        deviceEnrollmentContext()
    } catch (_: Exception) {
        return null
    }
    if (parent.actor != actor || parent.generation != epoch) return null
    return {
        try {
            val (status, reply) = http.post("/api/driver/v1/$feature/$operation", parent.token, body)
            status in 200..299 && DriverDeviceProtocol.data(reply).opt("location_deleted") == true
        } catch (_: Exception) {
            false
        }
    }
}

fun DriverSessionClient.captureAvailabilityStop(command: DriverAvailabilityCommand): (() -> Boolean)? =
    captureStop("availability", command.actor, command.epoch, command.operation, command.body())

fun DriverSessionClient.captureOperationalStop(actor: String, epoch: Long, wire: String): (() -> Boolean)? =
    captureStop("operational", actor, epoch, "stop", wire)

/** The journal family of operational commands: the device grant in use. */
fun DriverSessionClient.operationalFamily(context: Context): String =
    (devices ?: DriverDeviceSessions(context, this)).operationalFamily()

/** The dispatch-issued tour-tracking release of this account, or null when none is active. */
fun DriverSessionClient.fetchTrackingLease(): DriverTrackingLease? {
    val generation = deviceGeneration()
    val row = DriverDeviceProtocol.data(request("GET", "/api/driver/v1/tracking/lease"))
    if (row.isNull("lease")) return null
    val lease = row.getJSONObject("lease")
    return DriverTrackingLease(
        DriverDeviceProtocol.uuid(lease.getString("lease_id")),
        DriverDeviceProtocol.number(lease, "ends_at"),
        lease.getInt("interval_seconds").also { require(it in 5..300) },
        generation,
    )
}

fun DriverSessionClient.trackingLeaseCurrent(lease: DriverTrackingLease): Boolean =
    verifiedActor() != null && lease.generation == deviceGeneration() &&
        System.currentTimeMillis() / 1000.0 < lease.endsAt

/** Sends one sample under the lease; the server's echo is the confirmed position. */
fun DriverSessionClient.sendTrackingSample(
    lease: DriverTrackingLease, latitude: Double, longitude: Double, accuracy: Double, observed: Double,
): ConfirmedDriverPosition {
    check(trackingLeaseCurrent(lease))
    val body = JSONObject().put("command_id", UUID.randomUUID().toString()).put("latitude", latitude)
        .put("longitude", longitude).put("accuracy_m", accuracy).put("observed_at", observed)
    val row = DriverDeviceProtocol.data(request("POST", "/api/driver/v1/tracking/leases/${lease.id}/samples", body.toString()))
    check(row.getString("lease_id") == lease.id && row.getDouble("observed_at") == observed)
    return ConfirmedDriverPosition(
        row.getDouble("latitude"), row.getDouble("longitude"), row.getDouble("accuracy_m"),
        observed, SystemClock.elapsedRealtime(),
    )
}

fun DriverSessionClient.stopTracking(lease: DriverTrackingLease) {
    val body = JSONObject().put("command_id", UUID.randomUUID().toString()).toString()
    val row = DriverDeviceProtocol.data(request("POST", "/api/driver/v1/tracking/leases/${lease.id}/stop", body))
    check(row.getString("lease_id") == lease.id && row.getBoolean("stopped"))
}
