/*
 * Wraps an unsuccessful HTTP status in an exception whose German message singles out status 409.
 */
package de.velrarex.driver

class DriverApiError(val status: Int) : IllegalStateException(
    if (status == 409) "Transport wurde geändert oder erforderliche Freigabe fehlt. Bitte aktualisieren." else "Serveranfrage nicht erfolgreich (HTTP $status)",
)
