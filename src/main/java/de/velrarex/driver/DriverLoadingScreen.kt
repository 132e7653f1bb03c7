/*
 * Shows the driver a list of published loading plans and, once one is opened, walks through its
 * stops one at a time with a placement drawing for each. The list is fetched by a LaunchedEffect
 * keyed on a refresh counter. A lifecycle observer bumps that counter on resume, and the retry
 * button bumps it by hand; opening a plan runs in the remembered coroutine scope. Both fetches
 * share the loading and error state, and loading gates the buttons and the back handler. Each
 * opened plan is converted into the manifest and placement shapes that LoadPlacementView draws.
 */
package de.velrarex.driver

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private suspend fun fetchDriverLoadingList(
    session: DriverSessionClient,
): DriverLoadingList = session.fetchLoadingPlans()

private suspend fun fetchDriverLoadingPlan(
    session: DriverSessionClient,
    id: String,
): DriverLoadingPlan = session.fetchLoadingPlan(id)

/**
 * The published plan in the shape of the placement view. Server points 0..N (0 is the start,
 * 1..N the stops) become stops -1..N-1, and segment k is the phase after stop k-1. Height, rear
 * opening and clearance are not part of a published plan and stay 0.
 */
private fun DriverLoadingPlan.placement(): Pair<LoadManifest, LoadPlacementPlan> {
    val bay = LoadBay(vehicleId, vehicleRevision.toLong(), null, length, width, 0, payload, 0, width, 0, 0, obstacles)
    val manifest = LoadManifest(id, weights.size, bay, units.map {
        // A rotated unit's rect holds the turned footprint, so the sides are swapped back: a
        // rotated rect 120 long and 80 wide becomes a unit 80 long and 120 wide.
        val (unitLength, unitWidth) = if (it.rotated) it.rect.width to it.rect.length else it.rect.length to it.rect.width
        // Pickup and delivery shift down by one into stop numbering, so point 1 becomes stop 0 and
        // the start point 0 becomes -1; only units marked existing pass their rect along, all
        // others pass null.
        LoadUnit(it.id, it.pickup - 1, it.delivery - 1, unitLength, unitWidth, 0, it.weight, null, it.rect.takeIf { _ -> it.existing })
    })
    val placements = units.map { LoadPlacement(it.id, it.rect, it.rotated) }
    // Phases come from the planner, then each takes its total weight from the server's per-point
    // list at stop + 1, so the phase for stop -1 reads weights[0], and an index past the list's
    // end gives 0.0.
    val phases = LoadPlacementPlanner.phases(manifest, manifest.units.associateBy { it.id }, placements)
        .map { it.copy(totalKg = weights.getOrElse(it.stop + 1) { 0.0 }) }
    // The server marks every published plan as not optimal, which the view notes for a limited search.
    return manifest to LoadPlacementPlan(
        LoadPlanStatus.GEOMETRY_FOUND, id, vehicleRevision.toLong(), placements, phases, 0, true, emptyList(), manifest
    )
}

/**
 * The published loading plans for the driver's tours; one instruction is shown stop by stop.
 */
@Composable
fun DriverLoadingScreen(
    session: DriverSessionClient,
    expired: () -> Unit,
    back: () -> Unit
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    var list by remember { mutableStateOf<DriverLoadingList?>(null) }
    var plan by remember { mutableStateOf<DriverLoadingPlan?>(null) }
    // Position in the stop list sorted by index, not the stop's own index.
    var stop by remember { mutableIntStateOf(0) }
    // Starts true so the back handler and all buttons stay inert until the first list fetch ends.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Each increment restarts the list LaunchedEffect below.
    var refresh by remember { mutableIntStateOf(0) }
    // Returning to the app reloads the list, so newly published or withdrawn plans show up.
    DisposableEffect(lifecycleOwner) {
        // Reads plan when the event fires, so resuming while an instruction is open does not
        // reload the list.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && plan == null) refresh += 1
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Disposing removes the observer, and a new lifecycle owner re-keys the effect so the old
        // owner is released first.
        DriverLoadingScreenDisposable(lifecycleOwner, observer)
    }
    // Runs once on first composition with refresh 0 and again on every increment, cancelling any
    // fetch still running.
    LaunchedEffect(refresh) {
        loading = true
        try {
            list = withContext(Dispatchers.IO) { fetchDriverLoadingList(session) }
            error = null
        } catch (e: CancellationException) {
            // Rethrown because the generic Exception catch below would otherwise turn a cancelled
            // fetch into an error message.
            throw e
        } catch (_: DriverWelcomeUnauthorized) {
            // An expired session is handed to the caller and leaves error and list unchanged.
            expired()
        } catch (_: Exception) {
            error = "Ladepläne derzeit nicht bestätigt."
        } finally {
            // A cancelled run was replaced by a newer one that already set loading, so only a run
            // that is still active clears it.
            if (currentCoroutineContext().isActive) loading = false
        }
    }
    // Sets loading before launching, so the open buttons are disabled for the whole fetch; the
    // scope is tied to the composition, so leaving the screen cancels the fetch.
    fun open(id: String) {
        loading = true
        scope.launch {
            try {
                plan = withContext(Dispatchers.IO) { fetchDriverLoadingPlan(session, id) }
                // Each opened plan starts at its first stop.
                stop = 0
                error = null
            } catch (e: CancellationException) {
                throw e
            } catch (_: DriverWelcomeUnauthorized) {
                expired()
            } catch (_: Exception) {
                error = "Ladeanweisung derzeit nicht bestätigt."
            } finally {
                if (currentCoroutineContext().isActive) loading = false
            }
        }
    }

    // Back is ignored while loading; otherwise it first closes an open plan and only leaves the
    // screen from the list.
    BackHandler { if (!loading) { if (plan != null) plan = null else back() } }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Ladeort", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.driverHeading())
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.driverStatus()) }
        val shown = plan
        if (shown != null) {
            val stops = shown.stops.sortedBy { it.index }
            Text("${shown.vehicle} · ${shown.plate}", style = MaterialTheme.typography.titleMedium)
            if (shown.test) Text("Testauftrag")
            // getOrNull keeps a plan with no stops from failing; such a plan then shows only the
            // navigation buttons.
            stops.getOrNull(stop)?.let { current ->
                val labels = shown.units.associate { it.id to it.label }
                // Keyed on the plan so the conversion runs once per opened plan, not on every stop
                // change.
                val (manifest, placement) = remember(shown) { shown.placement() }
                Text(
                    "Halt ${current.index} · ${if (current.operation == "pickup") "Laden" else "Entladen"}: ${current.label}",
                    style = MaterialTheme.typography.titleMedium
                )
                Text(current.address)
                // The stop index shifts by one like the unit points, so server stop 1 is placement
                // stop 0; units without a label show their id.
                LoadPlacementView(manifest, placement, current.index - 1) { labels[it] ?: it }
            }
            TextButton(
                onClick = { stop -= 1 },
                enabled = stop > 0,
                content = ComposableSingletonsDriverLoadingScreenKt.previousStopLabel
            )
            // With an empty stop list, size - 1 is -1, so both step buttons stay disabled.
            TextButton(
                onClick = { stop += 1 },
                enabled = stop < stops.size - 1,
                content = ComposableSingletonsDriverLoadingScreenKt.nextStopLabel
            )
            // Closing keeps the list already loaded and does not refetch it.
            TextButton(onClick = { plan = null }) { Text("Zurück") }
        } else {
            val loaded = list
            // While list is null, as before the first success or after a failed first fetch, none
            // of these messages or cards appear.
            if (loaded != null && !loaded.available) Text("Ladepläne werden für dich derzeit nicht veröffentlicht.")
            if (loaded != null && loaded.available && loaded.items.isEmpty()) Text("Keine veröffentlichten Ladepläne.")
            loaded?.items?.forEach { item ->
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        Text("${item.vehicle} · ${item.plate}", style = MaterialTheme.typography.titleMedium)
                        Text(item.created)
                        if (item.test) Text("Testauftrag")
                        Button(
                            onClick = { open(item.id) },
                            enabled = !loading,
                            content = ComposableSingletonsDriverLoadingScreenKt.openInstructionLabel
                        )
                    }
                }
            }
            // A failed plan open also sets error, so this retry reloads the list and clears that
            // message on success.
            if (error != null) TextButton(onClick = { refresh += 1 }, enabled = !loading) { Text("Erneut prüfen") }
            TextButton(onClick = back, enabled = !loading) { Text("Zurück") }
        }
    }
}
