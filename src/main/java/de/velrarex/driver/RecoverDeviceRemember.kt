/*
 * Recovers the device session on the IO dispatcher; on success it marks the login as remembered
 * and saves it, and on failure it shows a message.
 */
package de.velrarex.driver

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DriverSessionState.recoverDeviceRemember(expectedAttempt: Long) {
    try {
        val recovered = withContext(Dispatchers.IO) { session.recoverDeviceSession() }
        // A newer attempt or lost authentication makes this result stale.
        if (expectedAttempt != attempt || !authenticated) return
        if (!recovered) throw DriverDeviceRecoveryRequired()
        deviceEnrollmentRequested = false
        rememberLogin = true
        savedLoginAvailable = true
        rememberStatus = "Gespeicherter Gerätevorgang online bestätigt."
        saveRememberedLogin()
    } catch (error: CancellationException) {
        // Rethrown so that the generic handler below cannot swallow cancellation.
        throw error
    } catch (_: Exception) {
        if (expectedAttempt == attempt) deviceMessage = "Gespeicherter Vorgang nicht bestätigt. Ohne neuen automatischen Versuch bitte normal neu anmelden oder die Speicherung beenden."
    } finally {
        if (expectedAttempt == attempt) deviceBusy = false
    }
}
