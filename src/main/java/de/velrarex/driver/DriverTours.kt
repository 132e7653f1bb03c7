/*
 * Shows the verified driver's tours and swaps the whole screen for a tour detail view when one is
 * selected. A suspend loader runs the injected load on the IO dispatcher and checks ownership
 * before and after it. It is handed to DriverAutoReadEffect keyed on reload and enabled only while
 * no detail is open. Closing the detail clears the selection and increments reload so the list is
 * fetched again. Ownership failures clear all shown data and call expired; any other failure keeps
 * tours null and shows a retry message.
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
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

/** Lists the tours assigned to the verified driver and opens the detail screen for a selected tour. */
@Composable
fun DriverTours(
    load: (actor: String, generation: Long) -> List<DriverTour>,
    session: DriverSessionClient,
    expired: () -> Unit,
    back: () -> Unit,
) {
    // Taken once per session instance, so later checks compare the live session against this
    // snapshot and catch a change of actor on the same object.
    val actor = remember(session) { session.verifiedActor() }
    // Snapshot of the generation; a later mismatch counts as an ownership failure rather than a
    // new binding.
    val generation = remember(session) { session.deviceGeneration() }
    var detailTourId by remember { mutableStateOf<String?>(null) }
    var tours by remember { mutableStateOf<List<DriverTour>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Counter used only as an effect key; incrementing it makes the effect see a new key.
    var reload by remember { mutableStateOf(0) }

    // Fails unless the session still belongs to the actor and device generation the tours were bound to.
    fun requireTourOwner(
        expectedActor: String?,
        session: DriverSessionClient,
        expectedGeneration: Long,
    ): String {
        val actor = expectedActor ?: throw DriverWelcomeUnauthorized()
        if (session.verifiedActor() != actor || session.deviceGeneration() != expectedGeneration) {
            throw DriverWelcomeUnauthorized()
        }
        return actor
    }

    val run = remember(actor, session, generation, load, expired) {
        suspend {
            // The bar shows only when nothing is on screen yet: with tours already listed, or
            // after an error, a new run keeps loading false.
            loading = tours == null && error == null
            try {
                tours = withContext(Dispatchers.IO) {
                    val owner = requireTourOwner(actor, session, generation)
                    val value = load(owner, generation)
                    // Checked again after the load so a session that changed during the request
                    // discards the result instead of showing another actor's tours.
                    requireTourOwner(actor, session, generation)
                    value
                }
                error = null
            } catch (cancelled: CancellationException) {
                // Rethrown so cancelling the coroutine is not reported as a failed load.
                throw cancelled
            } catch (_: DriverWelcomeUnauthorized) {
                tours = null
                // Dropping the selection too ensures no detail view of the old actor can reopen.
                detailTourId = null
                expired()
            } catch (_: Exception) {
                tours = null
                error = "Touren derzeit nicht bestätigt. Die Ansicht wird automatisch erneut geprüft."
            } finally {
                // After cancellation, such as the effect stopping when a detail opens, the state
                // is left untouched.
                if (coroutineContext.isActive) loading = false
            }
        }
    }

    DriverAutoReadEffect(reload, enabled = detailTourId == null, read = run)

    detailTourId?.let { tourId ->
        if (session.verifiedActor() != actor || session.deviceGeneration() != generation) {
            LaunchedEffect(Unit) { expired() }
        } else {
            DriverTourDetailScreen(
                id = tourId,
                session = session,
                expired = expired,
                back = {
                    detailTourId = null
                    reload = reload + 1
                },
            )
        }
        // Returning here keeps the list and its BackHandler out of composition while the detail is
        // shown.
        return
    }

    BackHandler(onBack = back)
    Column(Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(text = "Meine Touren", modifier = Modifier.driverHeading(), style = MaterialTheme.typography.headlineMedium)
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { Text(it, modifier = Modifier.driverStatus()) }
        // An empty list means the server answered with no tours; null means nothing was loaded or
        // the load failed.
        if (tours?.isEmpty() == true) Text("Der Server hat keine zugewiesenen Touren gemeldet.")
        tours?.forEach { tour ->
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    DriverTransportSummary(tour.presentation, tourStateLabel(tour.state), tour.start)
                    Button(
                        onClick = { detailTourId = tour.orderId },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    ) { Text("Touranalyse anzeigen") }
                }
            }
        }
        // Offered only after a failure; bumping reload makes the effect run the loader again.
        if (error != null) TextButton(onClick = { reload = reload + 1 }, enabled = !loading) { Text("Verfügbarkeit erneut prüfen") }
        TextButton(back) { Text("Startseite") }
    }
}
