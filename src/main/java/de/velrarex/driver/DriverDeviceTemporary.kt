package de.velrarex.driver

/** Temporary device-step failure. */
class DriverDeviceTemporary : IllegalStateException("Gespeicherte Ger\u00e4teanmeldung derzeit nicht online best\u00e4tigt.")
