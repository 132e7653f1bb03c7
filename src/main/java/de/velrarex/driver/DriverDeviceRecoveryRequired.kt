/*
 * Signals that a stored device operation needs checking or full re-login.
 */
package de.velrarex.driver

internal class DriverDeviceRecoveryRequired :
  IllegalStateException("Gespeicherten Gerätevorgang prüfen oder vollständig neu anmelden.")
