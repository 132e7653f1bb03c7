/*
 * Builds fixed request bodies for start, heartbeat, stop and location commands. `create` stamps
 * each body with a random `command_id` and an `issued_at` time in seconds, and
 * `DriverAvailabilityApi.send` later posts that body unchanged. A location command can be claimed
 * for sending only once.
 */
package de.velrarex.driver

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class DriverAvailabilityCommand private constructor(
    val actor: String, val epoch: Long, val operation: String, val lease: String?,
    val issued: Double, private val wire: String, val sequence: Long?,
) {
    override fun toString() = "DriverAvailabilityCommand(<redacted>)"
    private val sentLocation = AtomicBoolean(false)
    internal fun body(): String = wire
    /**
     * Re-checks the sample age at send time; with observed_at 100 it passes at now 125 and fails
     * at now 131. The age check runs before the flag flips, so a stale sample is not marked sent,
     * and a second call throws `IllegalStateException`.
     */
    internal fun claimLocation() {
        if (operation == "location") {
            val observed = JSONObject(wire).getDouble("observed_at")
            val age = System.currentTimeMillis() / 1_000.0 - observed
            require(age in 0.0..30.0)
            check(sentLocation.compareAndSet(false, true)) { "Standortprobe nicht erneut senden; aktuellen Zustand prüfen." }
        }
    }
    companion object {
        /**
         * Writes into the passed `fields` object; `lease_id` is added only when a lease exists, so
         * start bodies have none.
         */
        private fun create(
            actor: String, epoch: Long, operation: String, lease: String?,
            fields: JSONObject, sequence: Long? = null,
        ): DriverAvailabilityCommand {
            DriverDeviceProtocol.uuid(actor); if (lease != null) DriverDeviceProtocol.uuid(lease)
            val issued = System.currentTimeMillis() / 1_000.0
            fields.put("command_id", UUID.randomUUID().toString()).put("issued_at", issued)
            if (lease != null) fields.put("lease_id", lease)
            return DriverAvailabilityCommand(actor, epoch, operation, lease, issued, fields.toString(), sequence)
        }
        /**
         * Refuses to build a start command unless ready consent is true; location sharing is sent
         * as its own flag.
         */
        fun start(actor: String, epoch: Long, readyConsent: Boolean, locationConsent: Boolean): DriverAvailabilityCommand {
            require(readyConsent)
            return create(
                actor, epoch, "start", null,
                JSONObject().put("ready", true).put("share_location", locationConsent),
            )
        }
        fun heartbeat(actor: String, epoch: Long, lease: String) = create(actor, epoch, "heartbeat", lease, JSONObject())
        fun stop(actor: String, epoch: Long, lease: String) = create(actor, epoch, "stop", lease, JSONObject())
        /**
         * The sample must be observed no earlier than `start` and within 30 s of now, with
         * accuracy above 0 and at most 1000 m. The sequence is kept on the command so the
         * receipt's sequence can be matched.
         */
        fun location(
            actor: String, epoch: Long, lease: String, sequence: Long, latitude: Double, longitude: Double,
            accuracy: Double, observed: Double, start: Double,
        ): DriverAvailabilityCommand {
            val now = System.currentTimeMillis() / 1_000.0
            require(sequence > 0 && latitude.isFinite() && latitude in -90.0..90.0 && longitude.isFinite() && longitude in -180.0..180.0)
            require(accuracy.isFinite() && accuracy > 0.0 && accuracy <= 1_000.0 && observed.isFinite() && observed >= start && (now - observed) in 0.0..30.0)
            return create(
                actor, epoch, "location", lease,
                JSONObject().put("sequence", sequence).put("latitude", latitude).put("longitude", longitude)
                    .put("accuracy_m", accuracy).put("observed_at", observed), sequence,
            )
        }
    }
}
