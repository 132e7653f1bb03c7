/*
 * Thrown by the journal when a vault save for a new step is refused.
 */
package de.velrarex.driver

class DriverDeviceLocallyStopped: IllegalStateException("Die lokale Gerätefreigabe wurde beendet.")
