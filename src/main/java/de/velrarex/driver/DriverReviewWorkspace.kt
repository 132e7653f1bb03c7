/*
 * Renders a demo-only driver workspace for a review session: a menu that swaps sub-screens by a
 * string key, plus a background loop that checks the session online every 15 seconds and loads a
 * summary. All remembered state is keyed to the session epoch, so a new epoch resets the section
 * to the menu, clears the summary and restarts the loop. Sub-screens get the session, the guarded
 * expired callback and a back lambda that returns to the menu. The feedback dialog overlays
 * whichever section is showing.
 */
package de.velrarex.driver

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

@Composable
fun DriverReviewWorkspace(state: DriverSessionState) {
    val session = state.session
    val epoch = state.epoch
    // Keyed on epoch so a fresh session opens on the menu rather than on the last screen used.
    var section by remember(epoch) { mutableStateOf("home") }
    val welcome = remember(epoch) { mutableStateOf<DriverWelcomeData?>(null) }
    val status = remember(epoch) { mutableStateOf("Demo-Sitzung wird online geprüft …") }
    val showFeedback = remember(epoch) { mutableStateOf(false) }

    // Ignores calls from an older epoch, so a late callback cannot expire a newer session; with
    // epoch 3 captured here and state.epoch now 4, nothing happens.
    fun expired() {
        if (state.authenticated && state.epoch == epoch) state.expire()
    }

    // The condition is re-read on every pass, and a new epoch cancels this coroutine and starts
    // another.
    LaunchedEffect(epoch) {
        while (isActive && state.authenticated && state.epoch == epoch) {
            // The network check runs on the IO dispatcher so composition is not blocked.
            val check = withContext(Dispatchers.IO) { session.checkOnline() }
            // An ended session, a reauthentication demand or loss of the review flag stops the
            // loop for good; any other non-online result only updates the status and retries.
            if (check == DriverSessionCheck.ENDED ||
                check == DriverSessionCheck.REAUTHENTICATION_REQUIRED ||
                !session.isGooglePlayReview
            ) {
                expired()
                return@LaunchedEffect
            }
            if (check == DriverSessionCheck.ONLINE) {
                // Report that it is not a driver-verification or dispatch release.
                status.value = "Demo angemeldet – keine Fahrer- oder Betriebsfreigabe"
                try {
                    val loaded = withContext(Dispatchers.IO) { session.fetchWelcome() }
                    // Checked again after the suspending fetch, since the session may have expired
                    // or changed epoch while it ran; a late result is dropped.
                    if (state.authenticated && state.epoch == epoch && session.isGooglePlayReview) {
                        welcome.value = loaded
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: DriverWelcomeUnauthorized) {
                    expired()
                    return@LaunchedEffect
                } catch (_: Exception) {
                    welcome.value = null
                    status.value = "Demo-Übersicht derzeit nicht bestätigt"
                }
            } else {
                status.value = "Demo-Verbindung derzeit nicht bestätigt"
            }
            // Waits 15 seconds between checks; the delay is also where cancellation takes effect.
            delay(15_000)
        }
    }

    Column(Modifier.fillMaxSize()) {
        Text(
            "DEMO · Google-Play-Prüfung · Nur Beispieldaten",
            Modifier.fillMaxWidth().background(DriverDesign.orange).padding(12.dp),
            color = Color.Black,
        )
        Text(
            "Keine echten Aufträge, Nachrichten an Kunden oder Standortübermittlung.",
            Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        )
        DriverAppPrivacyLink()

        // weight(1f) gives the section area the height left under the banner, notice and privacy
        // link.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Any key without its own branch, including the initial "home", shows the menu.
            when (section) {
                "tours" -> DriverTours(session::fetchTours, session, ::expired) { section = "home" }
                "offers" -> DriverOffersScreen(
                    session = session,
                    expired = ::expired,
                    back = { section = "home" },
                )
                "loading" -> DriverLoadingScreen(
                    session = session,
                    expired = ::expired,
                    back = { section = "home" },
                )
                "schedule" -> DriverScheduleScreen(
                    session = session,
                    expired = ::expired,
                    back = { section = "home" },
                )
                "vehicles" -> DriverVehicleScreen(
                    session = session,
                    expired = ::expired,
                    back = { section = "home" },
                )
                "notices" -> DriverNoticesScreen(
                    session = session,
                    expired = ::expired,
                    back = { section = "home" },
                )
                "messages" -> DriverMessagesScreen(
                    session = session,
                    expired = ::expired,
                    back = { section = "home" },
                )
                "location" -> Column(
                    Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
                ) {
                    Text("Demo: Standort und Geräteanmeldung", style = MaterialTheme.typography.headlineSmall)
                    Text(
                        "Die Prüfung erteilt keine echte Fahrerfreigabe. Betriebsstandort, " +
                            "Tourortung und Standortdienste sind hier ausgeschaltet. Es wird keine " +
                            "Standortzustimmung oder betriebliche Bereitschaft eingetragen.",
                    )
                    Text(
                        "Diese Demo-Anmeldung wird nicht für eine spätere Geräteanmeldung " +
                            "gespeichert. Nach Ablauf bitte mit den bereitgestellten Prüfdaten erneut anmelden.",
                    )
                    TextButton(onClick = { section = "home" }) { Text("Zurück") }
                }
                else -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("C-Trans24 · Demo", style = MaterialTheme.typography.headlineMedium)
                    Text(status.value)
                    // Null counts show the unconfirmed text instead of a number, and a null first
                    // name shows as empty.
                    welcome.value?.let { summary ->
                        Text(
                            "${summary.firstName ?: ""} · Touren: ${summary.loadedTours ?: "nicht bestätigt"} · " +
                                "Nachrichten: ${summary.unreadMessages ?: "nicht bestätigt"}",
                        )
                        if (summary.partial) Text("Demo-Übersicht teilweise geladen")
                    }
                    // Each pair maps a section key to its label; a key must match a branch above,
                    // or clicking it just shows the menu again.
                    listOf(
                        "tours" to "Touren",
                        "offers" to "Tourangebote",
                        "schedule" to "Tages- und Wochenplanung",
                        "loading" to "Ladepläne und Nachweise",
                        "vehicles" to "Fahrzeuge",
                        "notices" to "Hinweise und Dokumentfristen",
                        "messages" to "Nachrichten",
                        "location" to "Standort und Geräteanmeldung",
                    ).forEach { (id, label) ->
                        OutlinedButton(onClick = { section = id }, modifier = Modifier.fillMaxWidth()) {
                            Text(label)
                        }
                    }
                    OutlinedButton(onClick = { showFeedback.value = true }) { Text("Rückmeldung senden") }
                    Button(onClick = state::logout) { Text("Abmelden") }
                }
            }
        }
    }

    // Drawn after the Column so the dialog sits above every section; its flag is epoch-keyed, so a
    // new session closes it.
    if (showFeedback.value) {
        FeedbackDialog(
            close = { showFeedback.value = false },
            submit = { critical, subject, details ->
                session.submitFeedback(critical, subject, details)
            },
        )
    }
}
