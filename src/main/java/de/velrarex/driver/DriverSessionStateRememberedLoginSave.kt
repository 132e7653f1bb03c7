/*
 * Saves a remembered login off the main thread and reports the outcome through the session state,
 * but only while the attempt that started the save is still the current one.
 */
package de.velrarex.driver

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DriverSessionState.runRememberedLoginSave(expected: Long, grant: String?, name: String, ticket: Long) {
    try {
        val success = withContext(Dispatchers.IO) { remembered.save(name, grant, ticket) }
        // Nothing changes if save returns false, a newer attempt has started, or remembering was
        // switched off meanwhile; savedLoginAvailable becomes true only when a grant was stored.
        if (success && expected == attempt && rememberLogin) {
            savedLoginAvailable = grant != null
            rememberStatus = if (grant != null) {
                "Anmeldung auf diesem Gerät geschützt gespeichert. Die serverseitige Gültigkeit bleibt maßgeblich."
            } else {
                "Kontokennung gespeichert; eine gültige Sitzung wird nach Anmeldung ergänzt."
            }
        }
    } catch (cancellation: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a failed save by the generic
        // catch below.
        throw cancellation
    } catch (_: Exception) {
        if (expected == attempt) {
            rememberStatus = "Speichern auf diesem Gerät nicht bestätigt. Du bleibst für diese Sitzung angemeldet."
        }
    }
}
