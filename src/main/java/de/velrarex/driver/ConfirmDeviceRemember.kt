/*
 * Enrolls the device off the main thread and, if the attempt is still current and the session is
 * still authenticated, marks the login as remembered and saves it. A failed enrollment or any
 * error becomes a user message, cancellation is passed on, and the password array is wiped on
 * every exit.
 */
package de.velrarex.driver

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ConfirmDeviceRemember(
    private val expected: Long,
    private val session: DriverSessionState,
    private val password: CharArray,
) {
    suspend fun run() {
        try {
            // The attempt check only happens after enrollment returns, so with expected 3 and
            // session.attempt now 4 the result is dropped.
            val ok = withContext(Dispatchers.IO) { ConfirmDeviceEnroll(session, password).run() }
            // Results of a superseded attempt or a logged-out session are ignored.
            if (expected != session.attempt || !session.authenticated) return
            // A false result becomes an exception so that it shows the same failure message as
            // other errors.
            if (!ok) throw DriverDeviceLocallyStopped()
            session.deviceEnrollmentRequested = false
            session.rememberLogin = true
            session.savedLoginAvailable = true
            session.rememberStatus = "Gerät für sichere Wiederanmeldung gespeichert, höchstens 14 Tage. Änderungen am Konto oder Widerruf beenden die Freigabe."
            session.deviceMessage = "Gerätefreigabe bestätigt."
            session.saveRememberedLogin()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The message depends only on the attempt matching, so it is set even after logout.
            if (expected == session.attempt) session.deviceMessage =
                "Gerätefreigabe nicht bestätigt. Bei unklarem Ausgang ‚Vorgang prüfen‘ wählen. Falls das nicht gelingt, erneut normal anmelden; das Passwort wird nicht gespeichert."
        } finally {
            // The array passed in is cleared here, so the caller's password is gone after this
            // runs.
            password.fill('\u0000')
            // Only the current attempt clears the busy flag, so a newer attempt that is still
            // running keeps it set.
            if (expected == session.attempt) session.deviceBusy = false
        }
    }
}
