/*
 * Shows a driver's assigned tours for today or the next seven days, and lets the driver open a
 * tour's details or report an absence. The owner and device generation are captured once per
 * session. They are checked before and after each fetch, and again before a tour's details open,
 * so a session that changes driver or generation ends in expired() instead of showing another
 * driver's data. Loading runs through DriverAutoReadEffect, keyed by the period and a refresh
 * counter. While the leave or detail screen is open, it replaces the list and loading pauses.
 */
package de.velrarex.driver

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

@Composable
fun DriverScheduleScreen(
    session: DriverSessionClient,
    expired: () -> Unit,
    back: () -> Unit
) {
    // These are keyed on session, so they stay fixed for this session even if it later reports a
    // different actor or generation. Every later owner check compares against these captured
    // values.
    val owner = remember(session) { session.verifiedActor() }
    val ownerGeneration = remember(session) { session.deviceGeneration() }
    var leave by remember { mutableStateOf(false) }
    var week by remember { mutableStateOf(false) }
    var tours by remember { mutableStateOf(emptyList<TourDetail>()) }
    var selected by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Bumping this counter re-keys the read effect to force a fresh load, for example after
    // returning from a tour or pressing retry.
    var refresh by remember { mutableIntStateOf(0) }
    // Reading is disabled while the leave screen or a tour's detail screen is shown in place of
    // the list.
    val schedulePollActive = selected == null && !leave
    DriverAutoReadEffect(keys = arrayOf(week, refresh), enabled = schedulePollActive) {
        // The progress bar shows only when there are no tours yet and no error, as on a first load
        // or after a period switch. A refresh of existing tours, or a retry after an error, keeps
        // the current content without the bar.
        loading = tours.isEmpty() && loadError == null
        try {
            val loaded = withContext(Dispatchers.IO) {
                // Checking both before and after the fetch means a result that arrives after the
                // session switched owner or generation is thrown away rather than displayed.
                requireScheduleOwner(owner, session, ownerGeneration)
                val result = session.fetchSchedule(week, owner, ownerGeneration)
                requireScheduleOwner(owner, session, ownerGeneration)
                result
            }
            tours = loaded
            loadError = null
        } catch (error: CancellationException) {
            throw error
        } catch (_: DriverWelcomeUnauthorized) {
            tours = emptyList()
            selected = null
            expired()
        } catch (_: Exception) {
            tours = emptyList()
            loadError = "Tourenplanung derzeit nicht bestätigt. Die App versucht es automatisch erneut."
        } finally {
            // This is skipped after cancellation, since a newer run started by changed keys may
            // already own the loading flag.
            if (currentCoroutineContext().isActive) loading = false
        }
    }

    if (leave) {
        DriverLeaveScreen(session, expired) { leave = false }
        return
    }
    selected?.let { tourId ->
        if (owner == null || session.verifiedActor() != owner ||
            session.deviceGeneration() != ownerGeneration
        ) {
            // expired() runs once as an effect rather than during composition, and this screen
            // draws nothing else meanwhile.
            LaunchedEffect(Unit) { expired() }
            return
        }
        DriverTourDetailScreen(tourId, session, expired) {
            selected = null
            // The refresh makes changes made in the detail screen appear in the list on return.
            refresh += 1
        }
        return
    }

    // Back is ignored while a load is running, matching the disabled buttons below.
    BackHandler { if (!loading) back() }
    Column(
        modifier = Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            "Meine Tourenplanung",
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.driverHeading()
        )
        Text("Zeitraum und Zeiten: Deutschland (Europe/Berlin)")
        OutlinedButton(
            onClick = { leave = true },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Fahrerabwesenheit für mich melden") }
        Column {
            FilterChip(
                selected = !week,
                onClick = {
                    if (week) {
                        // Clearing the list before switching drops tours from the other period and
                        // makes the next load show the progress bar.
                        tours = emptyList(); week = false
                    }
                },
                enabled = !loading,
                label = { Text("Heute") }
            )
            FilterChip(
                selected = week,
                onClick = {
                    if (!week) {
                        tours = emptyList(); week = true
                    }
                },
                enabled = !loading,
                label = { Text("7 Tage") }
            )
        }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        loadError?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.driverStatus()) }
        // This is only reached when a load finished without error, so an empty list here means no
        // tours were reported.
        if (tours.isEmpty() && !loading && loadError == null) {
            Text("Keine zugewiesenen Touren in diesem Zeitraum gemeldet.")
        }
        tours.forEach { tour ->
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp)
                ) {
                    Text(tourStateLabel(tour.state), style = MaterialTheme.typography.titleMedium)
                    Text(tour.vehicle ?: "Fahrzeugdaten fehlen")
                    // Times are shown only if both ends are known; a tour missing either end shows
                    // none.
                    if (tour.start != null && tour.end != null) {
                        Text("${transportTime(tour.start)} bis ${transportTime(tour.end)}")
                    }
                    tour.stops.forEach { stop -> Text("${stop.label}: ${stop.address}") }
                    TextButton(
                        onClick = { selected = tour.id },
                        enabled = !loading
                    ) { Text("Einzelheiten und Unterlagen") }
                }
            }
        }
        if (loadError != null) {
            TextButton(onClick = { refresh += 1 }, enabled = !loading) {
                Text("Tourenstatus erneut prüfen")
            }
        }
        TextButton(onClick = back, enabled = !loading) { Text("Zurück") }
    }
}

// Fails when the session no longer belongs to the driver and device generation the schedule was opened for.
internal fun requireScheduleOwner(
    owner: String?,
    session: DriverSessionClient,
    generation: Long
) {
    // A null owner never passes, so a session without a verified actor at open time is always
    // treated as unauthorized.
    if (owner == null || session.verifiedActor() != owner || session.deviceGeneration() != generation) {
        throw DriverWelcomeUnauthorized()
    }
}
