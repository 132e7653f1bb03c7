package de.velrarex.driver

/**
 * A request with a body failed on the way; the server may have applied it, so it is not sent
 * again blindly.
 */
class DriverCommandUncertain : IllegalStateException("Ergebnis unklar. Bitte Vorgang prüfen, nicht erneut senden.")
