/*
 * Snapshot of the server's readiness from `DriverAvailabilityApi.status`; the lease fields may be
 * null unless `ready`.
 */
package de.velrarex.driver

class DriverAvailabilityStatus(
    val ready: Boolean, val state: String, val sharesLocation: Boolean, val lease: String?,
    val revision: Long?, val expires: Double?, val absolute: Double?, val asOf: Double,
) { override fun toString() = "DriverAvailabilityStatus(<redacted>)" }
