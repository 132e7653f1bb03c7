/*
 * Result of one availability command that passed the checks in `send`; `toString` hides its
 * values.
 */
package de.velrarex.driver

class DriverAvailabilityReceipt(
    val lease: String, val operation: String, val revision: Long, val recorded: Double, val sequence: Long?,
) { override fun toString() = "DriverAvailabilityReceipt(<redacted>)" }
