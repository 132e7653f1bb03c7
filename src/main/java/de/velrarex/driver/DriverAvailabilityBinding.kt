/*
 * Holds one active availability lease: its session, actor, epoch, lease id, start and expiry
 * times, a mutable expiry, the last observation time, the location sequence, a `gate` lock object
 * and its own `DriverAvailabilityApi`.
 */
package de.velrarex.driver

class DriverAvailabilityBinding(
    val session: DriverSessionClient, val actor: String, val epoch: Long, val lease: String, val started: Double,
    val share: Boolean, var expires: Double, val absolute: Double,
) {
    var observed: Double = 0.0
    var sequence: Long = 0
    val gate = Any()
    val api = DriverAvailabilityApi(session, actor, epoch)
    /**
     * Valid only while this instance is the runtime's binding, the device generation still equals
     * `epoch`, and now is before the earlier of `expires` and `absolute`.
     */
    fun current(): Boolean = DriverAvailabilityRuntime.binding === this && session.deviceGeneration() == epoch &&
        System.currentTimeMillis() / 1_000.0 < minOf(expires, absolute)
}
