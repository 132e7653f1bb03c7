/*
 * Exception for an unusable device signing key, optionally wrapping the cause.
 */
package de.velrarex.driver

class DriverDeviceKeyUnavailable(cause: Throwable?=null): IllegalStateException("Geräteschlüssel nicht verfügbar. Anmeldung und Gerätebindung müssen erneut geprüft werden.", cause)
