/*
 * Holds one lease's timing and sequence state for an actor and epoch, together with its own
 * operational API.
 */
package de.velrarex.driver

/**
 * current holds only while this binding is the registered one, the device generation is unchanged
 * and the time is before min(expires, absolute): with expires 1000, absolute 900 and now 950, it
 * is false.
 */
class DriverOperationalBinding(val session: DriverSessionClient, val actor: String, val epoch: Long, val lease: String, val started: Double, var expires: Double, val absolute: Double) { val gate = Any(); val api = DriverOperationalApi(session, actor, epoch); val share = true; var observed = 0.0; var sequence = 0L; fun current() = DriverOperationalRuntime.binding === this && session.deviceGeneration() == epoch && System.currentTimeMillis() / 1000.0 < minOf(expires, absolute) }
