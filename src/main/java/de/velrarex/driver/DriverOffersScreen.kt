/*
 * Shows a driver's open tour offers, lets the driver open one, accept or decline it, and switches
 * to the tour detail once an acceptance is confirmed. The verified actor and device generation are
 * captured per session, and every server result is checked against them; an unauthorized response
 * or a changed owner clears all offer state and calls expired. Reads run through
 * DriverAutoReadEffect keyed on selectedOffer and revision, so incrementing revision forces a
 * reload. A decision runs on Dispatchers.IO, and its offer id and revision stay in uncertain until
 * the outcome is known.
 */
package de.velrarex.driver

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun DriverOffersScreen(session: DriverSessionClient, expired: () -> Unit, back: () -> Unit) {
    // Captured only when session changes, so later comparisons detect that the session's actor or
    // generation has since changed.
    val offerActor = remember(session) { session.verifiedActor() }
    val offerGeneration = remember(session) { session.deviceGeneration() }
    var acceptedTour by remember { mutableStateOf<String?>(null) }
    acceptedTour?.let { tour ->
        // An accepted tour is only shown while the session that loaded the offers is still current.
        if (!ownerCurrent(offerActor, session, offerGeneration)) {
            // The screen draws nothing while expired runs, and the Unit key launches the effect
            // once.
            LaunchedEffect(Unit) { expired() }
            return
        }
        // Closing the tour detail clears acceptedTour, so the offer screen below composes again.
        DriverTourDetailScreen(tour, session, expired) { acceptedTour = null }
        return
    }
    var offers by remember { mutableStateOf<List<DriverOffer>>(emptyList()) }
    var selectedOffer by remember { mutableStateOf<String?>(null) }
    var detail by remember { mutableStateOf<DriverOfferDetail?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Offer id and revision of a decision whose server outcome is not yet known; respond ignores a
    // new decision for that exact pair.
    var uncertain by remember { mutableStateOf<Pair<String, Int>?>(null) }
    var allowRetry by remember { mutableStateOf(false) }
    var readError by remember { mutableStateOf<String?>(null) }
    var loaded by remember { mutableStateOf(false) }
    // False opens the decline dialog and null closes it.
    var confirm by remember { mutableStateOf<Boolean?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Incrementing restarts the auto read even when selectedOffer is unchanged.
    var revision by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // All offer state is cleared before expired is called, so nothing from the old session stays
    // visible.
    fun expireOffers() {
        offers = emptyList(); detail = null; selectedOffer = null; confirm = null; uncertain = null; acceptedTour = null; expired()
    }
    // From a detail this returns to the list and bumps revision to reload it; from the list it
    // leaves the screen.
    fun leave() {
        allowRetry = false
        if (selectedOffer == null) {
            back()
            return
        }
        selectedOffer = null; detail = null; revision += 1
    }
    // Example: if uncertain is ("A", 3) and the detail is offer A revision 3, a tap is ignored; a
    // refresh that returns revision 4 allows a new decision.
    fun respond(accept: Boolean, current: DriverOfferDetail? = detail) {
        if (current == null || busy || readError != null || uncertain == (current.offer.offerId to current.offer.revision)) return
        // State is set before launching so the buttons disable at once, and setting selectedOffer
        // moves a quick acceptance from the list into the detail view.
        selectedOffer = current.offer.offerId; detail = current; loaded = true; confirm = null; error = null; busy = true; allowRetry = false; uncertain = current.offer.offerId to current.offer.revision
        scope.launch {
            try {
                try {
                    withContext(Dispatchers.IO) { respondToOfferChecked(session, current, accept, offerActor, offerGeneration) }
                    // The result is applied only if this owner check returns; if it throws, the
                    // catches below handle it.
                    requireOfferOwner(session, offerActor, offerGeneration)
                    uncertain = null; selectedOffer = null; detail = null; loaded = false; revision += 1
                    if (accept) acceptedTour = current.offer.orderId
                } catch (error: CancellationException) {
                    throw error
                } catch (unauthorized: DriverWelcomeUnauthorized) {
                    expireOffers()
                } catch (updated: DriverOfferUpdated) {
                    if (ownerCurrent(offerActor, session, offerGeneration)) {
                        detail = updated.current; uncertain = null; allowRetry = false
                        error = "Transportdaten wurden aktualisiert. Bitte prüfen und Transport annehmen."
                    } else {
                        expireOffers()
                    }
                } catch (failure: Exception) {
                    // A failed acceptance may still have reached the server, so its state is checked before reporting.
                    val confirmed = if (!accept) false else try { withContext(Dispatchers.IO) { isOfferAccepted(session, offerActor, offerGeneration, current) } } catch (e: CancellationException) { throw e } catch (unauthorized: DriverWelcomeUnauthorized) {
                        expireOffers(); false
                    } catch (e: Exception) { false }
                    if (!ownerCurrent(offerActor, session, offerGeneration)) {
                        expireOffers()
                    } else if (confirmed) {
                        uncertain = null; selectedOffer = null; detail = null; loaded = false; revision += 1
                        acceptedTour = current.offer.orderId
                    } else {
                        // Uncertain stays set, which keeps this offer revision blocked until a
                        // confirmed fresh read clears it through the resend button.
                        error = "Entscheidung nicht bestätigt. Vor einer erneuten Aktion den Serverstand prüfen. Es wird nicht automatisch erneut gesendet."
                    }
                }
            } finally {
                // After the scope is cancelled, busy is left unchanged instead of being written
                // from a finished screen.
                if (currentCoroutineContext().isActive) busy = false
            }
        }
    }
    BackHandler { if (!busy) leave() }
    // Reads are held back while a decision is in flight or the decline dialog is open.
    DriverAutoReadEffect(selectedOffer, revision, enabled = !busy && confirm == null) {
        // Any failure other than cancellation or an unauthorized response sets readError, which
        // disables every decision button until a later read succeeds.
        try {
            val id = selectedOffer
            if (id == null) offers = withContext(Dispatchers.IO) { fetchOfferList(session, offerActor, offerGeneration) }
            else {
                val fresh = withContext(Dispatchers.IO) { fetchOfferDetailFresh(session, id, offerActor, offerGeneration) }
                detail = fresh
                // Only a read started by the resend button clears uncertain, and only for the same
                // offer, which re-enables its decision buttons.
                if (allowRetry && uncertain?.first == id) { uncertain = null; allowRetry = false; error = null }
            }
            // Loaded and readError are updated only after the owner check passes.
            requireOfferOwner(session, offerActor, offerGeneration); loaded = true; readError = null
        } catch (error: CancellationException) { throw error } catch (unauthorized: DriverWelcomeUnauthorized) { expireOffers() } catch (failure: Exception) { readError = "Tourangebote derzeit nicht bestätigt oder inzwischen geändert. Entscheidungen sind bis zum bestätigten Abruf gesperrt." }
    }
    val activeDetail = detail
    // True only when uncertain matches both the id and the revision of the offer shown.
    val activeUncertain = activeDetail != null && uncertain == (activeDetail.offer.offerId to activeDetail.offer.revision)
    Column(
        Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Tourangebote", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.driverHeading())
        // The bar shows during a decision, or while the first read is pending and has not failed.
        if (busy || !loaded && readError == null) LinearProgressIndicator(Modifier.fillMaxWidth())
        readError?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.driverStatus()) }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.driverStatus()) }
        if (selectedOffer == null) {
            if (offers.isEmpty() && loaded && readError == null && !busy) Text("Der Server meldet keine offenen Tourangebote.")
            offers.forEach { offer ->
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        DriverTransportSummary(offer.presentation, "Neuer Auftrag · deine Antwort fehlt", offer.start)
                        Text(expiryTime(offer.expires), style = MaterialTheme.typography.bodySmall)
                        // Offers whose list entry already carries operations can be accepted
                        // straight from the list; the others must be opened first.
                        val hasDetail = offer.presentation?.operations != null
                        Button({
                            // The detail is built from the list data, so the acceptance sends the
                            // version the driver saw on the card.
                            if (hasDetail) respond(true, DriverOfferDetail(offer, offer.presentation!!.operations!!))
                            else { detail = null; loaded = false; error = null; allowRetry = false; selectedOffer = offer.offerId }
                        }, Modifier.fillMaxWidth().heightIn(min = 56.dp),
                            enabled = !busy && readError == null && uncertain == null) {
                            Text(if (hasDetail) "Transport annehmen" else "Angebot ansehen")
                        }
                        // Opening the detail clears the previous detail and loaded, so the
                        // progress bar shows until the fresh read arrives.
                        if (hasDetail) TextButton({
                            detail = null; loaded = false; error = null; allowRetry = false; selectedOffer = offer.offerId
                        }, enabled = !busy && readError == null && uncertain == null) { Text("Vollständige Details prüfen") }
                    }
                }
            }
        }
        activeDetail?.let { current ->
            DriverTransportSummary(
                DriverTransportPresentation(
                    current.offer.presentation?.reference,
                    current.offer.presentation?.customer,
                    current.operations
                ),
                "Neuer Auftrag · deine Antwort fehlt",
                current.offer.start)
            // A null vehicle is shown with a fallback text instead of being left empty.
            Text("Fahrzeug: ${current.operations.vehicle ?: "Angaben werden vom Server geprüft"}")
            current.operations.warnings.forEach { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.driverStatus()) }
            current.operations.stops.forEach {
                HorizontalDivider()
                Text(it.label, style = MaterialTheme.typography.titleMedium)
                Text(it.address); it.warning?.let { warning -> Text(warning, color = MaterialTheme.colorScheme.error) }
                Text("Kontakt: ${it.contact}"); Text("Verladung: ${loadingLabel(it.loading)}"); Text(it.notes)
            }
            Text("Fracht", style = MaterialTheme.typography.titleLarge, modifier = Modifier.driverHeading())
            // A null freight list renders no freight rows.
            current.operations.freight?.forEach { item ->
                Text("${item.quantity} × ${item.description} · ${carrierLabel(item.carrier)}")
                Text("${item.length} × ${item.width} × ${item.height} cm · ${item.weight} kg · ${stackingLabel(item.stackability)}")
                if (item.special) Text("Besondere Handhabung mit der Disposition klären.")
            }
            Button({ respond(true) }, Modifier.fillMaxWidth().heightIn(min = 56.dp),
                enabled = !busy && readError == null && !activeUncertain) { Text("Transport annehmen") }
            // Declining only opens the confirmation dialog and sends nothing yet.
            TextButton({ confirm = false }, enabled = !busy && readError == null && !activeUncertain) { Text("Transport ablehnen") }
            Text("Mit „Transport annehmen“ sendest du deine Zusage. Die App zeigt die Tour erst nach Bestätigung des Servers als angenommen.")
        }
        // Bumping revision reruns the current read without sending any decision.
        if (readError != null) TextButton({ revision += 1 }, enabled = !busy) { Text("Serverinhalt erneut abrufen") }
        // Sends nothing itself: it reloads the offer, and the fresh read clears uncertain so the
        // driver can decide again.
        if (activeUncertain) TextButton({ allowRetry = true; revision += 1 }, enabled = !busy) { Text("Aktion erneut senden") }
        TextButton({ leave() }, enabled = !busy) {
            Text(if (selectedOffer == null) "Zur Fahrerübersicht" else "Zur Angebotsliste")
        }
    }
    // The dialog needs a detail to decline; its confirm button calls respond(false), which also
    // resets confirm.
    if (confirm == false && detail != null) {
        AlertDialog({ confirm = null },
            confirmButton = { TextButton({ respond(false) }) { Text("Ablehnen bestätigen") } },
            dismissButton = { TextButton({ confirm = null }) { Text("Zurück") } },
            title = { Text("Transportangebot ablehnen?") }, text = { Text("Diese Entscheidung wird an das Dispatching übertragen.") })
    }
}

/**
 * A null actor never counts as current, and both the actor and the device generation must match
 * the captured values.
 */
private fun ownerCurrent(actor: String?, client: DriverSessionClient, generation: Long) =
    actor != null && client.verifiedActor() == actor && client.deviceGeneration() == generation

/**
 * Delegates to the session's requireOwner; the returned string is not used in this file.
 */
internal fun requireOfferOwner(client: DriverSessionClient, actor: String?, generation: Long): String =
    client.requireOwner(actor, generation)
