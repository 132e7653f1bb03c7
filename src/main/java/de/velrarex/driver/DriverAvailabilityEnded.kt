/*
 * An `IllegalStateException` with a fixed German message saying availability ended or was
 * replaced.
 */
package de.velrarex.driver

class DriverAvailabilityEnded : IllegalStateException("Bereitschaft beendet oder durch eine andere Freigabe ersetzt.")
