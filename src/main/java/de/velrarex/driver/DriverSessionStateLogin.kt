/*
 * Logs in a driver account by running the login request and a follow-up session check on the IO
 * dispatcher, then updates the shared session state on the calling context. The caller's attempt
 * value is compared with the current attempt after each suspension, so results from a superseded
 * attempt change nothing. Successful logins end either in a demo path for the review account or in
 * device reconciliation followed by a background drain.
 */
package de.velrarex.driver

import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The password array is zero-filled in the finally block on every exit path, so the caller must
 * not reuse it; busy is reset only if this is still the current attempt.
 */
internal suspend fun DriverSessionState.performLogin(current: Long, password: CharArray, account: String, code: String) {
    var accepted = false
    try {
        val result = withContext(Dispatchers.IO) { LoginResultCall(account, password, code).run() }
        if (current != attempt) return
        // The MFA branch clears the session and leaves authenticated unchanged, so the user must
        // submit the password again together with a code.
        if (result.requiresMfa()) {
            session.clear()
            mfaRequired = true
            message = "Für dieses Konto ist 2FA eingerichtet. Passwort erneut eingeben und aktuellen Authenticator-Code ergänzen."
            return
        }
        // The session check below runs only when this is true, because && short-circuits; a
        // non-200 response or a rejected body triggers no second call.
        accepted = result.statusCode == 200 && session.acceptLogin(result.responseBody)
        val verified = accepted && withContext(Dispatchers.IO) { LoginVerified(this@performLogin).run() }
        if (current != attempt) return
        if (!verified) {
            session.clear(); authenticated = false
            // Accepted but not verified gives the confirmation message; status 200 with a rejected
            // body gives the parse message; any other status goes to loginFailure.
            message = if (accepted) "Sitzung konnte nach der Anmeldung nicht bestätigt werden. Bitte erneut anmelden."
            else if (result.statusCode == 200) "Serverantwort zur Anmeldung konnte nicht verarbeitet werden."
            else loginFailure(result.statusCode, false)
            if (result.statusCode == 426) versionRefresh++
            return
        }
        if (session.isGooglePlayReview) {
            rememberLogin = false; savedLoginAvailable = false; deviceEnrollmentRequested = false
            // For the review account, remembered credentials are cleared and the device check and
            // background drain are skipped.
            remembered.clear()
            rememberStatus = "DEMO: Anmeldung wird nicht auf dem Gerät gespeichert."
            mfaRequired = false; noticesEnabled.value = false; announcedNotices.clear()
            epoch += 1; authenticated = true; message = "DEMO angemeldet – keine produktiven Vorgänge"
            return
        }
        mfaRequired = false; noticesEnabled.value = false; announcedNotices.clear(); message = "Geräteanmeldung wird abgeglichen …"
        // A failed device reconciliation does not block the login itself
        try {
            val deviceOk = withContext(Dispatchers.IO) { LoginReady(this@performLogin).run() }
            if (current == attempt) {
                // Enrollment is requested only when remembering is on and the device check
                // returned false.
                deviceEnrollmentRequested = rememberLogin && !deviceOk
                deviceMessage = "Für die längere Geräteanmeldung bestätige dein Passwort einmal erneut. Es wird nicht gespeichert."
            }
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            if (current == attempt) {
                deviceEnrollmentRequested = rememberLogin
                deviceMessage = "Gespeicherte Gerätefreigabe noch nicht bestätigt. Du kannst sie prüfen oder für diese Sitzung ohne Speicherung weiterarbeiten."
            }
        }
        if (current == attempt) {
            epoch += 1; authenticated = true; message = "Anmeldung bestätigt"; saveRememberedLogin()
            // Launched in viewModelScope and not awaited, so login completes without waiting for
            // the drain.
            viewModelScope.launch { LoginDrainContext(this@performLogin).run() }
        }
    } catch (e: CancellationException) { throw e }
    catch (e: Exception) {
        if (current == attempt) {
            session.clear(); authenticated = false
            // accepted separates failures before the session was accepted from failures during its
            // check.
            message = when (e) {
                is DriverApiError -> loginFailure(e.status, accepted)
                is IOException -> if (accepted) "Verbindung beim Prüfen der Anmeldesitzung unterbrochen. Bitte erneut versuchen." else "Anmeldeserver nicht sicher erreichbar. Verbindung prüfen und erneut versuchen."
                else -> if (accepted) "Anmeldesitzung konnte nicht bestätigt werden." else "Anmeldeantwort konnte nicht verarbeitet werden."
            }
            if (e is DriverApiError && e.status == 426) versionRefresh++
        }
    } finally { password.fill('\u0000'); if (current == attempt) busy = false }
}
