/*
 * Thrown for 401 or 403 replies to signal that the session ended.
 */
package de.velrarex.driver

class DriverWelcomeUnauthorized : IllegalStateException("Sitzung beendet")
