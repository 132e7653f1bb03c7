/*
 * Runs the driver app's single entry screen. While signed out it shows the login form, and a
 * fetched version policy decides whether the submit button is enabled. Once authenticated, it
 * picks one feature screen from per-login boolean flags, checked in a fixed priority order, and
 * falls through to the home dashboard. Background effects poll the session every 15 seconds, load
 * the start summary, keep the operational runtime in the foreground and observe offer and chat
 * counts. Per-login state is remembered under the session epoch, so a new epoch resets it, and
 * async results are written only while the epoch they started under is still current.
 */
package de.velrarex.driver

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

private val Hintergrund = DriverDesign.background
/**
 * Orange is used for the login heading and the footer notice; both aliases read the shared design
 * palette once at file level.
 */
private val Orange = DriverDesign.orange

@Composable
fun DriverLoginScreen(state: DriverSessionState) {
    // A review session returns here before any state or effect below is created. None of the
    // polling, offer or chat observers run for it.
    if (state.authenticated && state.session.isGooglePlayReview) {
        DriverReviewWorkspace(state)
        return
    }

    val context = LocalContext.current
    // The version-check state is keyed by nothing, so it survives epoch changes. The policy
    // fetched before login stays in memory across sessions within this composition.
    var versionPolicy by remember { mutableStateOf<DriverVersionPolicy?>(null) }
    val versionErrorState = remember { mutableStateOf<String?>(null) }
    var versionError by versionErrorState
    var retryCount by remember { mutableStateOf(0) }
    var versionLoading by remember { mutableStateOf(false) }

    val identifier = state.identifier
    val mfaRequired = state.mfaRequired
    val mfaCodeState = remember { mutableStateOf("") }
    var mfaCode by mfaCodeState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val message = state.message
    val busy = state.busy
    val authenticated = state.authenticated
    val epoch = state.epoch
    // Everything remembered with the epoch key is rebuilt when the epoch changes. A new login
    // therefore closes every subscreen, drops cached start data and status, and sets setupOpen
    // back to true.
    var startOverviewOpen by remember(epoch) { mutableStateOf(false) }
    val startDatenState = remember(epoch) { mutableStateOf<StartDaten?>(null) }
    var startDaten by startDatenState
    var loginStatus by remember(epoch) { mutableStateOf<DriverLoginStatus?>(null) }
    var sessionCheck by remember(epoch) { mutableStateOf<DriverSessionCheck?>(null) }
    val startErrorState = remember(epoch) { mutableStateOf<String?>(null) }
    var startError by startErrorState
    var startLoading by remember(epoch) { mutableStateOf(false) }
    val deviceRememberState = remember(epoch) { mutableStateOf(false) }
    val deviceRemember by deviceRememberState
    var settingsOpen by remember(epoch) { mutableStateOf(false) }
    var loadingScreenOpen by remember(epoch) { mutableStateOf(false) }
    var setupOpen by remember(epoch) { mutableStateOf(true) }
    var trackingOpen by remember(epoch) { mutableStateOf(false) }
    var operationalOpen by remember(epoch) { mutableStateOf(false) }
    var noticesOpen by remember(epoch) { mutableStateOf(false) }
    var vehicleOpen by remember(epoch) { mutableStateOf(false) }
    var offersOpen by remember(epoch) { mutableStateOf(false) }
    var scheduleOpen by remember(epoch) { mutableStateOf(false) }
    var messagesOpen by remember(epoch) { mutableStateOf(false) }
    var toursOpen by remember(epoch) { mutableStateOf(false) }
    var refreshSerial by remember(epoch) { mutableStateOf(0) }
    val session = state.session
    val noticesEnabled = state.noticesEnabled
    val announcedNotices = state.announcedNotices

    val controls = rememberDriverAlerts(
        session = session,
        authenticated = authenticated,
        enabledState = noticesEnabled,
        announced = announcedNotices
    )
    // The expired callback routes offer-delivery authentication failures into the same
    // session-ended path as the other observers. summary.count feeds the home badge.
    val summary = DriverOfferDelivery.observe(
        session = session,
        authenticated = authenticated,
        epoch = epoch,
        expired = {
            sessionExpired(state, epoch, "Sitzung beendet. Bitte erneut anmelden.")
        }
    )
    val newOffers = summary.count
    // An externally requested offer screen is held back while any of these screens is open. It
    // opens only once the driver is back on a screen where none of these flags is set.
    val canOpenOffers = !toursOpen && !operationalOpen && !loadingScreenOpen &&
        !scheduleOpen && !messagesOpen && !vehicleOpen && !noticesOpen &&
        !settingsOpen && !startOverviewOpen
    // openRequested is a key, so the effect reruns when the flag flips. Clearing it before setting
    // offersOpen consumes the request, so one request opens the screen once.
    LaunchedEffect(authenticated, DriverOfferDelivery.openRequested, canOpenOffers) {
        if (authenticated && DriverOfferDelivery.openRequested && canOpenOffers) {
            DriverOfferDelivery.openRequested = false
            offersOpen = true
        }
    }
    // Unread-count polling runs only while authenticated and while the alert controls report chat
    // as enabled. A null result or an unavailable count is shown as unconfirmed below.
    val unreadResult = DriverChatDelivery.observe(
        session = session,
        enabled = authenticated,
        epoch = epoch,
        chatEnabled = controls.enabled,
        onAuthenticationRequired = {
            sessionExpired(state, epoch, "Sitzung beendet. Bitte erneut anmelden.")
        }
    )

    // Runs only while signed out. It reruns when the retry counter is bumped or when
    // state.versionRefresh changes. The policy is cleared first, so the submit button stays
    // disabled for the whole fetch.
    LaunchedEffect(authenticated, retryCount, state.versionRefresh) {
        if (authenticated) return@LaunchedEffect
        versionLoading = true
        versionPolicy = null
        versionError = null
        try {
            versionPolicy = withContext(Dispatchers.IO) { fetchDriverVersionPolicy() }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that leaving composition or a key change stops the
            // effect instead of showing the unreachable-server error.
            throw error
        } catch (_: Exception) {
            versionError = "Versionsfreigabe nicht erreichbar. Anmeldung bleibt bis zur Prüfung gesperrt."
        } finally {
            versionLoading = false
        }
    }

    // Keyed on Unit, so this runs only when the screen leaves composition. It wipes the typed
    // password and one-time code from the remembered state.
    DisposableEffect(Unit) {
        onDispose {
            password = ""
            mfaCode = ""
        }
    }

    // Polls the session every 15 seconds for as long as this login lasts. The loop restarts when
    // authentication or the epoch changes.
    LaunchedEffect(authenticated, state.epoch) {
        if (!authenticated) return@LaunchedEffect
        while (true) {
            val check = withContext(Dispatchers.IO) { checkSessionOnline(session) }
            // Both terminal results hand off to sessionExpired and end the loop. A stale or
            // unconfirmable login is never retried automatically.
            if (check == DriverSessionCheck.ENDED) {
                sessionExpired(state, epoch, "Sitzung beendet. Bitte erneut anmelden.")
                return@LaunchedEffect
            }
            if (check == DriverSessionCheck.REAUTHENTICATION_REQUIRED) {
                sessionExpired(
                    state,
                    epoch,
                    "Gespeicherte Geräteanmeldung muss erneut bestätigt werden. Bitte normal anmelden; ein unklarer Vorgang wird nicht wiederholt."
                )
                return@LaunchedEffect
            }
            // epoch is the value captured when this composition ran, and state.epoch is read live.
            // If a newer login began during the network call, the stale check is discarded.
            if (state.epoch == epoch) {
                sessionCheck = check
            }
            if (check == DriverSessionCheck.ONLINE) {
                // A failed status fetch yields null rather than an error. With an ONLINE check and
                // a null status, the home status reads as confirmed with the driver status still
                // being checked.
                val status = try {
                    withContext(Dispatchers.IO) { fetchSessionLoginStatus(session) }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    null
                }
                if (state.epoch == epoch && state.authenticated) {
                    loginStatus = status
                }
                // Runs after every ONLINE check, whether or not the status fetch succeeded.
                state.saveRememberedLogin()
            } else if (state.epoch == epoch) {
                loginStatus = null
            }
            delay(15_000)
        }
    }

    // Reruns for each epoch and each bump of refreshSerial. Bumps come from opening the overview
    // and from its retry button.
    DriverAutoReadEffect(epoch, refreshSerial, enabled = authenticated) {
        // The spinner appears only on the first load, when there is neither data nor an error.
        // Later refreshes keep showing the previous data until new data replaces it.
        val shouldShowLoading = startDaten == null && startError == null
        if (shouldShowLoading) startLoading = true
        try {
            val data = withContext(Dispatchers.IO) { fetchSessionWelcome(session) }
            if (state.epoch == epoch && state.authenticated) {
                startDaten = StartDaten(
                    vorname = data.firstName,
                    touren = data.loadedTours,
                    nachrichten = data.unreadMessages,
                    auftraege = data.newOrders,
                    serverBestaetigt = true,
                    emails = data.unreadEmails,
                    teilweise = data.partial
                )
                startError = null
            }
        } catch (_: DriverWelcomeUnauthorized) {
            sessionExpired(state, epoch, "Sitzung beendet. Bitte erneut anmelden.")
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // A failure drops any earlier data, so the overview never presents old numbers as
            // confirmed next to the error text.
            if (state.epoch == epoch) {
                startDaten = null
                startError = "Übersicht derzeit nicht bestätigt. Die App versucht es bei geöffneter Ansicht automatisch erneut."
            }
        } finally {
            // When the effect was cancelled, for example by a new epoch, the flag is left alone
            // because the remembered state belongs to a discarded epoch.
            if (coroutineContext.isActive) startLoading = false
        }
    }

    // Keeps the operational foreground runtime running while the app is visible.
    val applicationContext = context.applicationContext
    LaunchedEffect(authenticated, state.epoch, DriverOperationalRuntime.foregroundSerial, DriverAppVisibility.foreground, state.deviceEnrollmentRequested) {
        // Nothing starts while device enrollment is pending or the app is in the background. Those
        // values are keys, so the effect restarts once they change back.
        if (!authenticated || state.deviceEnrollmentRequested || !DriverAppVisibility.foreground) return@LaunchedEffect
        DriverOperationalRuntime.enter(applicationContext, session)
        // After entering, the runtime is retried every 5 seconds. The loop ends as soon as the
        // driver logs out, enrollment is requested or the app leaves the foreground.
        while (isActive && state.authenticated &&
            !state.deviceEnrollmentRequested && DriverAppVisibility.foreground
        ) {
            delay(5_000)
            DriverOperationalRuntime.retryForeground(applicationContext, session)
        }
    }

    // The screen checks below return early, so their order sets priority. For example,
    // openVehicles from settings sets vehicleOpen while settingsOpen stays true; because the
    // vehicle check comes first, the vehicle screen shows, and its back action lands on settings
    // again.
    if (authenticated && state.deviceEnrollmentRequested) {
        // deviceRememberState is handed to rememberLoginAccepted from the home screen. Only after
        // that does an enrollment request show the remember-device screen.
        if (deviceRemember) {
            DriverDeviceRememberScreen(state)
            return
        }
        // Without that acceptance, enrollment is skipped once per epoch and composition continues
        // to the normal screens.
        LaunchedEffect(state.epoch) { state.skipDeviceEnrollmentForWorkplace() }
    }

    if (authenticated && loadingScreenOpen) {
        DriverLoadingScreen(
            session = session,
            expired = {
                sessionExpired(state, epoch, "Sitzung beendet. Bitte erneut anmelden.")
                loadingScreenOpen = false
            },
            back = { loadingScreenOpen = false }
        )
        return
    }

    // The operational panel opens either explicitly or automatically. It opens automatically while
    // setupOpen is still true and the runtime reports that setup is required and is not busy.
    if (authenticated && (operationalOpen || (
            setupOpen && DriverOperationalRuntime.setupRequired &&
            !DriverOperationalRuntime.busy
        ))
    ) {
        // The tracking screen is nested inside the operational branch. Closing it returns to the
        // panel, not to home.
        if (trackingOpen) {
            DriverTrackingScreen(
                session = session,
                expired = {
                    sessionExpired(state, epoch, "Sitzung beendet. Bitte erneut anmelden.")
                },
                back = { trackingOpen = false }
            )
            return
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            DriverOperationalPanel(state)
            // The tracking entry appears only when opened explicitly and the runtime has a
            // binding. During automatic setup it stays hidden.
            if (operationalOpen && DriverOperationalRuntime.binding != null) {
                TextButton(
                    onClick = { trackingOpen = true },
                    modifier = Modifier.padding(16.dp)
                ) { Text("Hintergrund-Tracking verwalten") }
            }
            // Clearing both flags stops the automatic setup redirect until the next epoch sets
            // setupOpen back to true.
            TextButton(
                onClick = {
                    operationalOpen = false
                    setupOpen = false
                },
                modifier = Modifier.padding(16.dp)
            ) { Text("Zurück zur Ersteinrichtung") }
            TextButton(
                onClick = {
                    abmelden(state, startDatenState, startErrorState)
                },
                modifier = Modifier.padding(16.dp)
            ) { Text("Abmelden") }
        }
        return
    }

    if (authenticated && noticesOpen) {
        DriverNoticesScreen(
            session = session,
            expired = {
                sessionExpired(state, epoch, "Sitzung beendet. Bitte erneut anmelden.")
                noticesOpen = false
            },
            back = { noticesOpen = false }
        )
        return
    }

    if (authenticated && vehicleOpen) {
        // The vehicle, offers and schedule screens report expiry as withdrawn access. The other
        // screens use the session-ended message.
        DriverVehicleScreen(
            session = session,
            expired = {
                sessionExpired(state, epoch, "Zugriff nicht mehr freigegeben. Bitte erneut anmelden.")
                vehicleOpen = false
            },
            back = { vehicleOpen = false }
        )
        return
    }

    if (authenticated && offersOpen) {
        DriverOffersScreen(
            session = session,
            expired = {
                sessionExpired(state, epoch, "Zugriff nicht mehr freigegeben. Bitte erneut anmelden.")
                offersOpen = false
            },
            back = { offersOpen = false }
        )
        return
    }

    if (authenticated && scheduleOpen) {
        DriverScheduleScreen(
            session = session,
            expired = {
                sessionExpired(state, epoch, "Zugriff nicht mehr freigegeben. Bitte erneut anmelden.")
                scheduleOpen = false
            },
            back = { scheduleOpen = false }
        )
        return
    }

    if (authenticated && messagesOpen) {
        DriverMessagesScreen(
            session = session,
            expired = {
                sessionExpired(state, epoch, "Sitzung beendet. Bitte erneut anmelden.")
                messagesOpen = false
            },
            back = { messagesOpen = false }
        )
        return
    }

    if (authenticated && toursOpen) {
        DriverTours(
            load = { actor, previousReference ->
                session.fetchTours(actor, previousReference)
            },
            session = session,
            expired = {
                sessionExpired(state, epoch, "Sitzung beendet. Bitte erneut anmelden.")
                toursOpen = false
            },
            back = { toursOpen = false }
        )
        return
    }

    if (authenticated && settingsOpen) {
        DriverSettingsScreen(
            alerts = controls,
            openVehicles = { vehicleOpen = true },
            openTracking = { operationalOpen = true },
            back = { settingsOpen = false }
        )
        return
    }

    if (authenticated && startOverviewOpen) {
        val data = startDaten ?: StartDaten(null, null, null, null, false)
        FahrerStartuebersicht(
            daten = data,
            weiter = { startOverviewOpen = false },
            laedt = startLoading,
            fehler = startError,
            erneut = { refreshSerial += 1 },
            abmelden = { abmelden(state, startDatenState, startErrorState) }
        )
        return
    }

    if (authenticated) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .driverBackdrop(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A temporarily unavailable server keeps the login and shows this banner. It does not
            // call sessionExpired.
            if (sessionCheck == DriverSessionCheck.TEMPORARILY_UNAVAILABLE) {
                Text(
                    "Serverdaten derzeit nicht bestätigt. Die noch gültige Sitzung bleibt erhalten; neue Daten werden automatisch erneut geprüft.",
                    modifier = Modifier.padding(12.dp).driverStatus(),
                    color = MaterialTheme.colorScheme.error
                )
            }
            // The internal update component exists only in builds with that flag and receives the
            // current foreground state.
            if (BuildConfig.INTERNAL_APK_UPDATES) DriverInternalUpdate(DriverAppVisibility.foreground)
            DriverHome(
                offerCount = newOffers,
                offerSoundWarning = summary.soundWarning,
                openOfferSoundSettings = { DriverOfferDelivery.openSoundSettings(applicationContext) },
                openDeviceLogin = { rememberLoginAccepted(state, deviceRememberState) },
                daten = startDaten,
                openOverview = { startOverviewOpen = true; refreshSerial += 1 },
                logout = { abmelden(state, startDatenState, startErrorState) },
                sessionStatus = when (sessionCheck) {
                    // The text depends on the check result. ONLINE with a logged-in status reads
                    // ready, and ONLINE with any other status, including null, reads as still
                    // checking the driver status. TEMPORARILY_UNAVAILABLE reads as unconfirmed,
                    // and no check yet falls to the else branch.
                    DriverSessionCheck.ONLINE -> if (loginStatus?.loggedIn == true) "Angemeldet · bereit" else "Anmeldung bestätigt · Fahrerstatus wird geprüft"
                    DriverSessionCheck.TEMPORARILY_UNAVAILABLE -> "Serververbindung derzeit nicht bestätigt"
                    else -> "Anmeldesitzung wird beim Server geprüft …"
                },
                chatStatus = if (unreadResult != null && unreadResult.available) {
                    "${unreadResult.count} ungelesen"
                } else {
                    "Anzahl nicht bestätigt"
                },
                openLoading = { loadingScreenOpen = true },
                openSettings = { settingsOpen = true },
                openTracking = { operationalOpen = true },
                openNotices = { noticesOpen = true },
                openVehicles = { vehicleOpen = true },
                openOffers = { offersOpen = true },
                openSchedule = { scheduleOpen = true },
                openMessages = { messagesOpen = true },
                openTours = { toursOpen = true },
                submitFeedback = { isPraise, title, description ->
                    session.submitFeedback(isPraise, title, description)
                }
            )
        }
        return
    }

    // Login form, reached only while not authenticated.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .driverBackdrop()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Beispiel-Logistik",
            style = MaterialTheme.typography.headlineLarge,
            color = Orange,
            modifier = Modifier.semantics { heading() }
        )
        Spacer(Modifier.height(8.dp))
        Text("Fahrer- und Subunternehmer-App", color = Color.White)
        Spacer(Modifier.height(24.dp))

        if (versionLoading) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        versionError?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        versionPolicy?.let { policy ->
            if (!policy.allowed) {
                Text(
                    "Pflichtupdate erforderlich. Mindestversion: ${policy.minimum}.",
                    color = MaterialTheme.colorScheme.error
                )
                if (policy.storeUrl != null) {
                    Button(
                        onClick = {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(policy.storeUrl))
                            try {
                                context.startActivity(intent)
                            } catch (_: Exception) {
                                versionError = "Google Play konnte nicht geöffnet werden."
                            }
                        }
                    ) { Text("Google Play öffnen") }
                } else {
                    // The helper receives the error state holder so it can report its own failures
                    // in the same text line.
                    Button(onClick = { openUpdateDownload(context, policy, versionErrorState) }) {
                        Text("Web-App öffnen")
                    }
                }
            }
        }
        // Retry is offered while the policy is missing (loading or failed) or disallowed. It is
        // disabled during a fetch so clicks cannot stack.
        if (versionPolicy?.allowed != true) {
            TextButton(
                onClick = { retryCount += 1 },
                enabled = !versionLoading
            ) { Text("Erneut prüfen") }
        }

        // Editing the identifier discards any one-time code that was already typed.
        OutlinedTextField(
            value = identifier,
            onValueChange = {
                state.updateIdentifier(it)
                mfaCode = ""
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text("E-Mail-Adresse, Fahrer-ID oder Subunternehmer-ID") },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            singleLine = true
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it.take(1024) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text("Passwort") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done
            ),
            singleLine = true
        )
        if (mfaRequired) {
            OutlinedTextField(
                value = mfaCode,
                onValueChange = { mfaCode = it.filter { c -> c in '0'..'9' }.take(6) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("Sechsstelliger Einmalcode") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.NumberPassword,
                    imeAction = ImeAction.Done
                ),
                singleLine = true
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = state.rememberLogin,
                onCheckedChange = { state.changeRememberLogin(it) },
                enabled = !busy
            )
            Text("Anmeldung auf diesem Gerät merken", modifier = Modifier.weight(1f))
        }
        Text(
            state.rememberStatus,
            style = MaterialTheme.typography.bodySmall
        )
        // Restoring a saved login is hidden while a request is in flight.
        if (state.savedLoginAvailable && !busy) {
            TextButton(onClick = { state.restoreRememberedLogin() }) {
                Text("Gespeicherte Anmeldung verwenden")
            }
        }
        Spacer(Modifier.height(18.dp))
        val versionAllowed = versionPolicy?.allowed == true
        // The version must be explicitly allowed, so an unknown policy blocks login. The password
        // must be non-empty, and spaces count. Because the code field keeps digits only,
        // isNotBlank means at least one digit, so "123" already enables the button.
        val canSubmit = versionAllowed &&
            !busy &&
            identifier.isNotBlank() &&
            password.isNotEmpty() &&
            (!mfaRequired || mfaCode.isNotBlank())
        Button(
            onClick = {
                submitLogin(mfaRequired, state, identifier, passwordState, mfaCodeState)
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 54.dp),
            enabled = canSubmit,
            shape = RoundedCornerShape(12.dp)
        ) {
            Text(if (busy) "Bitte warten" else "Anmelden")
        }
        Spacer(Modifier.height(14.dp))
        Text(
            message,
            modifier = Modifier.semantics {
                // The polite live region makes screen readers announce each new status message
                // without interrupting.
                liveRegion = LiveRegionMode.Polite
            },
            color = Color.White
        )
        Spacer(Modifier.height(12.dp))
        Text("Zugriff nur mit gültiger Serverfreigabe.", color = Orange)
        // Privacy link at the foot of the login form.
        DriverAppPrivacyLink()
    }
}
