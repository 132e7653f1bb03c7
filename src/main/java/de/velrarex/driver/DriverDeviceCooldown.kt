/*
 * Exception signalling that a device reply is too fresh to renew yet.
 */
package de.velrarex.driver

class DriverDeviceCooldown : IllegalStateException("Geräteantwort noch frisch; Erneuerung folgt später.")
