/*
 * Holds the driver app's sign-in state as a ViewModel and exposes it as Compose state. It reuses a
 * session kept by a background runtime, or creates a new client when none is kept. Login,
 * stored-login restore, lock and logout each start a coroutine. The shared counter `attempt` is
 * bumped on each auth transition, and a coroutine applies its result only while its captured value
 * still matches. Teardown goes through `hide()` before the session is cleared, and
 * `saveRememberedLogin` runs afterwards, so it sees `authenticated` already false.
 */
package de.velrarex.driver

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class DriverSessionState(application: Application) : AndroidViewModel(application) {
    /**
     * The runtimes are asked in order: tracking, then availability, then operational. The first
     * non-null session wins.
     */
    private val retainedSession = DriverTrackingRuntime.retainedSession()
        ?: DriverAvailabilityRuntime.retainedSession()
        ?: DriverOperationalRuntime.retainedSession()
    val session = retainedSession ?: DriverSessionClient()
    internal val devices = session.deviceSupport(application.applicationContext)

    // Bumped on every auth transition; running coroutines compare against it to drop stale results.
    internal var attempt = 0L
    /**
     * This starts as true only when a runtime handed over a live session.
     */
    var authenticated by mutableStateOf(retainedSession != null)
        internal set
    var busy by mutableStateOf(false)
        internal set
    var identifier by mutableStateOf("")
        private set
    var rememberLogin by mutableStateOf(false)
        internal set
    var rememberStatus by mutableStateOf("Nur auf deinem persönlichen Gerät aktivieren.")
        internal set
    var savedLoginAvailable by mutableStateOf(false)
        internal set
    internal val remembered = RememberedDriverLogin(application.applicationContext)
    var mfaRequired by mutableStateOf(false)
        internal set
    var message by mutableStateOf("Bitte anmelden")
    var epoch by mutableIntStateOf(0)
        internal set
    var versionRefresh by mutableIntStateOf(0)
        internal set
    var deviceEnrollmentRequested by mutableStateOf(false)
        internal set
    var deviceBusy by mutableStateOf(false)
        internal set
    var deviceMessage by mutableStateOf("")
        internal set
    private val alertState = DriverAlertRuntime.forSession(session)
    val noticesEnabled = alertState.enabled
    val announcedNotices = alertState.announced
    private var authJob: Job? = null
    private var savingLogin: Job? = null

    init {
        // When a device selection exists, the remember flags are set before the restore below
        // reads them.
        if (devices.hasSelection()) {
            rememberLogin = true
            savedLoginAvailable = true
        }
        // This is launched once per ViewModel on the IO dispatcher and lives as long as
        // `viewModelScope`.
        viewModelScope.launch { withContext(Dispatchers.IO) { DriverSessionDrain(this@DriverSessionState).run(this) } }
        // A session kept alive by a running runtime is already signed in.
        if (retainedSession == null) restoreRememberedLogin()
    }

    fun updateIdentifier(value: String) {
        if (busy) return
        // Input is capped at 254 characters, so a 300-character paste keeps its first 254. Any
        // edit also resets the 2FA prompt and the message.
        identifier = value.take(254)
        mfaRequired = false
        message = "Bitte anmelden"
    }

    fun changeRememberLogin(value: Boolean) {
        if (busy || deviceBusy || session.isGooglePlayReview) return
        rememberLogin = value
        // Any pending save is cancelled and the stored entry wiped in both directions. Turning
        // remembering on therefore writes a fresh entry rather than extending an old one.
        savingLogin?.cancel()
        remembered.clear()
        savedLoginAvailable = false
        rememberStatus = if (value) {
            "Kontokennung und gültige Sitzung werden geschützt gespeichert. Passwort und 2FA-Code werden nicht gespeichert."
        } else {
            "Gespeicherte Anmeldung entfernt."
        }
        // A failed local device stop only changes the status text. Turning remembering off still
        // goes ahead.
        if (!value) {
            try {
                devices.stopLocal()
            } catch (_: Exception) {
                rememberStatus = "Geräteabmeldung nicht vollständig bestätigt."
            }
            deviceEnrollmentRequested = false
            viewModelScope.launch {
                withContext(Dispatchers.IO) { ChangeRememberLoginDrain(this@DriverSessionState).run(this) }
            }
        }
        if (value) {
            // Enabling while signed in without a device selection requests enrollment before
            // saving.
            if (authenticated && !devices.hasSelection()) deviceEnrollmentRequested = true
            saveRememberedLogin()
        }
    }

    fun saveRememberedLogin() {
        if (session.isGooglePlayReview || !rememberLogin) return
        // Only one save runs at a time.
        if (savingLogin?.isActive == true) return
        // A grant is only stored while the session is signed in.
        val grant = if (authenticated) session.rememberedGrant() else null
        val kept = identifier
        val generation = remembered.ticket()
        // `attempt` is read, not incremented, so starting a save does not invalidate a running
        // login or restore.
        val operation = attempt
        savingLogin = viewModelScope.launch { runRememberedLoginSave(operation, grant, kept, generation) }
    }

    fun restoreRememberedLogin() {
        if (busy || authenticated) return
        // Incrementing here makes every older coroutine's captured value stale.
        val operation = ++attempt
        busy = true
        authJob = viewModelScope.launch {
            // Set once a stored login is being checked online; a later failure then keeps the stored login.
            var stored = false
            try {
                // With a device selection the device path is used. Otherwise the stored grant is
                // accepted and checked with the server.
                if (devices.hasSelection()) {
                    stored = true
                    val savedIdentifier = loadRememberedEntry()?.identifier.orEmpty()
                    // `attempt` is checked again after each suspension, because a lock or login
                    // may have happened meanwhile.
                    if (operation != attempt) return@launch
                    identifier = savedIdentifier
                    val deviceLogin = restoredRememberedLogin()
                    if (operation != attempt) return@launch
                    // On failure, or in review mode, recovery is thrown. Its handler keeps the
                    // stored entry.
                    if (!deviceLogin.first || session.isGooglePlayReview) throw DriverDeviceRecoveryRequired()
                    identifier = deviceLogin.second
                    rememberLogin = true
                    savedLoginAvailable = true
                    authenticated = true
                    mfaRequired = false
                    epoch += 1
                    message = "Gespeicherte Geräteanmeldung online bestätigt"
                    rememberStatus = "Geräteanmeldung online bestätigt. Widerruf und Ablauf bleiben maßgeblich."
                } else {
                    // With nothing stored, the coroutine returns here, and `finally` still
                    // releases `busy`.
                    val read = loadRememberedEntry() ?: return@launch
                    if (operation != attempt) return@launch
                    identifier = read.identifier
                    rememberLogin = true
                    savedLoginAvailable = read.grant != null
                    val grant = read.grant
                    if (grant == null) {
                        rememberStatus = "Gespeicherte Kontokennung übernommen."
                        return@launch
                    }
                    message = "Gespeicherte Anmeldung wird beim Server geprüft …"
                    // The user id is read before the grant is accepted, so it can be compared with
                    // the verified actor later. If the key is missing, `JSONException` falls into
                    // the generic handler with `stored` still false, and the entry is wiped.
                    val storedUserId = JSONObject(grant).getString("user_id")
                    // When a grant is rejected, `rememberLogin` is already true and
                    // `authenticated` false, so `saveRememberedLogin` re-stores only the
                    // identifier with a null grant.
                    if (!session.acceptLogin(grant)) {
                        remembered.clear()
                        savedLoginAvailable = false
                        saveRememberedLogin()
                        message = "Gespeicherte Sitzung abgelaufen. Kontokennung übernommen; bitte erneut anmelden."
                        return@launch
                    }
                    stored = true
                    val verified = withContext(Dispatchers.IO) { session.current() }
                    if (operation != attempt) return@launch
                    // A verified session that belongs to a different user, for example stored id 7
                    // against actor 9, counts as unauthorized.
                    if (!verified || session.verifiedActor() != storedUserId || session.isGooglePlayReview) {
                        throw DriverWelcomeUnauthorized()
                    }
                    authenticated = true
                    mfaRequired = false
                    epoch += 1
                    message = "Gespeicherte Anmeldung online bestätigt"
                    rememberStatus = "Gespeicherte Anmeldung online bestätigt."
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: DriverDeviceRecoveryRequired) {
                if (operation != attempt) return@launch
                session.clear()
                authenticated = false
                // The device path keeps its stored entry, so a saved login stays offered while a
                // selection exists.
                savedLoginAvailable = devices.hasSelection()
                message = "Gespeicherter Gerätevorgang kann nicht sicher fortgesetzt werden. Bitte vollständig mit Passwort und gegebenenfalls 2FA anmelden."
                return@launch
            } catch (_: DriverWelcomeUnauthorized) {
                if (operation != attempt) return@launch
                session.clear()
                remembered.clear()
                savedLoginAvailable = false
                saveRememberedLogin()
                message = "Gespeicherte Anmeldung widerrufen oder abgelaufen. Bitte erneut anmelden."
                return@launch
            } catch (error: Exception) {
                if (operation != attempt) return@launch
                session.clear()
                authenticated = false
                // For 401 and 403 only the message changes. The stored entry is not touched here.
                if (error is DriverApiError && setOf(401, 403).contains(error.status)) {
                    message = "Gespeicherte Geräteanmeldung nicht mehr freigegeben. Bitte vollständig mit Passwort und gegebenenfalls 2FA anmelden."
                    return@launch
                }
                // `stored` false means the failure came before any online check. The entry is then
                // dropped and the identifier re-saved.
                if (!stored) {
                    remembered.clear()
                    savedLoginAvailable = false
                    saveRememberedLogin()
                }
                // Status 426 drops the entry even when `stored` is true, and bumps
                // `versionRefresh`.
                if (error is DriverApiError && error.status == 426) {
                    remembered.clear()
                    savedLoginAvailable = false
                    versionRefresh += 1
                }
                message = if (stored) {
                    "Gespeicherte Anmeldung derzeit nicht online bestätigt. Erneut prüfen oder normal anmelden."
                } else {
                    "Gespeicherte Anmeldung nicht lesbar. Bitte normal anmelden."
                }
            } finally {
                // Only the current attempt releases `busy`. A superseded job leaves the flag to
                // its successor.
                if (operation == attempt) busy = false
            }
        }
    }

    fun expire() {
        if (authenticated) lock()
    }

    /** Stops the local runtimes and drops all per-session UI state. */
    private fun hide() {
        // The operational and availability runtimes stop first and the tracking runtime stops
        // last, with per-session delivery and alert state cleared in between.
        DriverOperationalRuntime.stopLocal(getApplication<Application>().applicationContext, session, true)
        DriverAvailabilityRuntime.stopLocal(getApplication<Application>().applicationContext)
        authenticated = false
        deviceEnrollmentRequested = false
        deviceBusy = false
        DriverOfferDelivery.clear(session, getApplication<Application>().applicationContext)
        DriverChatDelivery.clear(session, getApplication<Application>().applicationContext)
        DriverAlertRuntime.clear(session)
        noticesEnabled.value = false
        announcedNotices.clear()
        // `epoch` changes on every successful sign-in and every teardown.
        epoch += 1
        DriverTrackingRuntime.stopLocal(getApplication<Application>().applicationContext)
    }

    fun onForeground() {
        // Logins backed by a device selection are exempt from locking on a missing session.
        if (authenticated && !session.hasCurrentSession() && !devices.hasSelection()) {
            lock()
            message = "Sitzung abgelaufen. Bitte erneut anmelden."
        }
    }

    fun lock() {
        // The bump comes before the cancels, so a job finishing concurrently already sees itself
        // stale. The final save runs with `authenticated` false and stores at most the identifier.
        attempt += 1
        authJob?.cancel()
        authJob = null
        savingLogin?.cancel()
        remembered.clear()
        savedLoginAvailable = devices.hasSelection()
        hide()
        busy = false
        session.clear()
        saveRememberedLogin()
    }

    fun login(account: String, password: CharArray, code: String?) {
        // A rejected call wipes the password at once. Otherwise the array is handed to
        // `performLogin`.
        if (busy || !viewModelScope.isActive) {
            password.fill('\u0000')
            return
        }
        authJob?.cancel()
        savingLogin?.cancel()
        remembered.clear()
        savedLoginAvailable = false
        // The previous state is torn down and the session cleared before `busy` is set and the
        // login coroutine starts.
        val operation = ++attempt
        hide()
        session.clear()
        busy = true
        message = "Anmeldung wird geprüft …"
        authJob = viewModelScope.launch { performLogin(operation, password, account, code.orEmpty()) }
    }

    fun confirmDeviceRemember(password: CharArray) {
        // Every precondition has to hold. On rejection the password is zero-filled before
        // returning.
        if (!authenticated || !deviceEnrollmentRequested || !rememberLogin || busy || deviceBusy) {
            password.fill('\u0000')
            return
        }
        deviceBusy = true
        // The current attempt is captured without bumping it, so device confirmation does not
        // cancel a sign-in.
        val operation = attempt
        deviceMessage = "Gerätefreigabe wird geprüft …"
        viewModelScope.launch { ConfirmDeviceRemember(operation, this@DriverSessionState, password).run() }
    }

    fun recoverDeviceRemember() {
        if (!authenticated || !deviceEnrollmentRequested || !rememberLogin || busy || deviceBusy) return
        deviceBusy = true
        val operation = attempt
        viewModelScope.launch { recoverDeviceRemember(operation) }
    }

    fun skipDeviceEnrollmentForWorkplace() {
        // Only a running device operation blocks skipping. `busy` does not.
        if (deviceBusy) return
        deviceEnrollmentRequested = false
    }

    fun deferDeviceRemember() {
        if (busy || deviceBusy) return
        // With a device selection, deferring means a full logout. Otherwise it only turns
        // remembering off and drops the enrollment request.
        if (devices.hasSelection()) logout()
        else {
            changeRememberLogin(false)
            deviceEnrollmentRequested = false
        }
    }

    /**
     * Branch order matters. 426, 429 and any status from 500 up win before the after-login checks:
     * 503 with afterLogin true gives the unavailable text, while 404 gives "nicht abrufbar (HTTP
     * 404)".
     */
    internal fun loginFailure(status: Int, afterLogin: Boolean): String = when {
        status == 426 -> "App-Version wird nicht mehr unterstützt. Bitte die aktuelle freigegebene Version installieren."
        status == 429 -> "Zu viele Anmeldeversuche. Bitte später erneut versuchen."
        status >= 500 -> "Anmeldedienst vorübergehend nicht verfügbar. Bitte später erneut versuchen."
        afterLogin && status == 403 -> "Anmeldesitzung oder Fahrer-App-Zugang serverseitig nicht bestätigt."
        afterLogin && status == 401 -> "Sitzung nach der Anmeldung nicht bestätigt. Bitte erneut anmelden."
        !afterLogin && listOf(401, 403).contains(status) ->
            "Anmeldung serverseitig abgelehnt. Zugangsdaten oder Fahrer-App-Freigabe prüfen lassen."
        afterLogin -> "Anmeldesitzung nach der Anmeldung nicht abrufbar (HTTP $status)."
        else -> "Anmeldung nicht bestätigt (HTTP $status)."
    }

    fun logout() {
        savingLogin?.cancel()
        remembered.clear()
        savedLoginAvailable = false
        rememberLogin = false
        // The device stop result is recorded and passed on, so the coroutine can keep the session
        // for repair.
        val deviceLogout = try {
            devices.stopLocal()
            true
        } catch (_: Exception) {
            deviceMessage = "Lokaler Gerätestopp nicht vollständig bestätigt."
            false
        }
        DriverOperationalRuntime.stopLocal(getApplication<Application>().applicationContext, session, true)
        DriverAvailabilityRuntime.stopLocal(getApplication<Application>().applicationContext)
        // Logout data is captured before `hide` and the counter bump, so the coroutine keeps it
        // after teardown.
        val capturedLogout = session.prepareLogout()
        val operation = ++attempt
        authJob?.cancel()
        hide()
        mfaRequired = false
        busy = true
        message = "Abmeldung wird bestätigt …"
        authJob = viewModelScope.launch {
            try {
                logout(operation, capturedLogout, deviceLogout)
                // The session is cleared only if no newer transition started during the server
                // logout.
                if (operation != attempt) return@launch
                session.clear()
                if (!deviceLogout) message = "Gerätestopp lokal nicht bestätigt; Sitzung bleibt für die Reparatur aktiv."
            } finally {
                if (operation == attempt) {
                    authJob = null
                    busy = false
                }
            }
        }
    }

    override fun onCleared() {
        // The counter is bumped so any coroutine still finishing treats its result as stale.
        attempt += 1
        authJob?.cancel()
        authJob = null
        // Only tear the session down when no background runtime still uses it.
        if (!DriverTrackingRuntime.retains(session) &&
            !DriverAvailabilityRuntime.retains(session) &&
            !DriverOperationalRuntime.retains(session)
        ) {
            // Session and delivery state are cleared only when no runtime still retains this
            // session.
            session.clear()
            DriverAlertRuntime.clear(session)
            DriverOfferDelivery.clear(session, getApplication<Application>().applicationContext)
            DriverChatDelivery.clear(session, getApplication<Application>().applicationContext)
        }
        super.onCleared()
    }
}
