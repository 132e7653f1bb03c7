/*
 * Raised when an availability reply fails its checks; the message asks the driver to check the
 * current state first.
 */
package de.velrarex.driver

class DriverAvailabilityReplyUnconfirmed :
    IllegalStateException("Bereitschaft nicht bestätigt. Vor einer weiteren Aktion den aktuellen Zustand prüfen.")
