/*
 * Shows the driver's vehicles with their approval state and lets the driver report a core-data
 * change to one of them. A keyed effect loads the offer flags first. When the specification flow
 * is offered or a command is pending, it skips the list and renders DriverVehicleV2Screen in place
 * of this screen. Selecting a card copies the vehicle into a draft and switches the column from
 * the list to the edit fields, and the confirm dialog launches submitVehicleUpdate with the shared
 * state holders. Bumping revision reruns the load, and busy blocks back navigation and the inputs
 * while a submit runs.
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.velrarex.driver.ComposableSingletonsDriverVehicleScreenKt as Labels
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Any state other than "approved" or "rejected", including an empty or unknown one, reads as
 * pending approval.
 */
internal fun vehicleApprovalLabel(state: String): String = when (state) {
    "approved" -> "Freigegeben"
    "rejected" -> "Nicht freigegeben"
    else -> "Freigabe ausstehend"
}

/**
 * Lists the driver's vehicles and reports core data changes; hands over to the specification
 * flow when the server offers it or a specification command is still journaled.
 */
@Composable
fun DriverVehicleScreen(
    session: DriverSessionClient,
    expired: () -> Unit,
    back: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Once a load sets this true, this screen renders only the specification flow.
    var specification by remember { mutableStateOf(false) }
    var vehicles by remember { mutableStateOf(emptyList<DriverVehicle>()) }
    var loading by remember { mutableStateOf(true) }
    var loadFailed by remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf(VehicleSpecificationDraft()) }
    var discard by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    // Non-null switches the column from the list to edit mode for that vehicle; the holder itself
    // is passed to submitVehicleUpdate.
    val selected = remember { mutableStateOf<DriverVehicle?>(null) }
    // Key of the load effect: each increment cancels a running load and starts a fresh one.
    val revision = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    LaunchedEffect(revision.intValue) {
        loading = true
        try {
            val loaded = withContext(Dispatchers.IO) {
                // The flags are read first, and the list is fetched only when neither is set. For
                // example, offered false and pending true yields (true, empty list), so the
                // specification flow takes over without a list request.
                val (offered, pending) = loadVehicleFlags(session, context)
                (offered || pending) to if (offered || pending) emptyList() else fetchVehicleList(session)
            }
            specification = loaded.first
            vehicles = loaded.second
            loadFailed = false
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a superseded or abandoned load ends instead of being
            // counted as a failure.
            throw e
        } catch (_: DriverWelcomeUnauthorized) {
            // An expired session leaves through expired instead of showing the retry.
            expired()
        } catch (_: Exception) {
            loadFailed = true
        } finally {
            // A cancelled run leaves the flag alone, so it cannot clear the indicator of the run
            // that replaced it.
            if (currentCoroutineContext().isActive) loading = false
        }
    }
    // The early return also skips the back handler and dialogs below, so the specification
    // screen's own back handling applies.
    if (specification) {
        DriverVehicleV2Screen(session, expired, back)
        return
    }

    // Back is ignored while a submit runs; while a vehicle is selected it asks before discarding
    // the inputs instead of leaving.
    BackHandler { if (!busy.value) { if (selected.value != null) discard = true else back() } }
    Column(
        modifier = Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Mein Fahrzeug", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.driverHeading())
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.driverStatus()) }
        val vehicle = selected.value
        if (vehicle != null) {
            // Only the core fields are shown, and the send button stays disabled until coreOrNull
            // accepts the draft.
            VehicleSpecificationFields(draft, { draft = it }, enabled = !busy.value, collectDimensions = false)
            Button(
                onClick = { confirm = true },
                enabled = !busy.value && draft.coreOrNull() != null,
                modifier = Modifier.fillMaxWidth(),
                content = Labels.sendChangeLabel
            )
            TextButton(onClick = { discard = true }, enabled = !busy.value, content = Labels.closeEditingLabel)
        } else {
            vehicles.forEach { item ->
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        // Class codes with no entry in DriverVehicleParser.classes are shown as
                        // the raw code.
                        Text(
                            "${DriverVehicleParser.classes[item.vehicleClass] ?: item.vehicleClass} · ${item.plate}",
                            style = MaterialTheme.typography.titleMedium
                        )
                        if (item.tailLift) Text("Hebebühne vorhanden")
                        if (item.trailerHitch) Text("Anhängerkupplung vorhanden")
                        Text(vehicleApprovalLabel(item.approval))
                        // Disabled during a load, so a draft is not built from a list that is
                        // about to be replaced.
                        TextButton(
                            onClick = {
                                error.value = null
                                draft = VehicleSpecificationDraft.from(item)
                                selected.value = item
                            },
                            enabled = !loading,
                            content = Labels.reportChangeLabel
                        )
                    }
                }
            }
            // Retry bumps revision, which reruns the load effect; the back button here stays
            // usable even during a load.
            if (loadFailed) {
                Text("Fahrzeugdaten derzeit nicht bestätigt.", modifier = Modifier.driverStatus())
                TextButton(onClick = { revision.intValue += 1 }, enabled = !loading, content = Labels.retryConnectionLabel)
                TextButton(onClick = back, content = Labels.backLabel)
            } else {
                TextButton(onClick = back, enabled = !loading, content = Labels.toOverviewLabel)
            }
        }
    }
    // Confirming clears only the selection and the error; the draft is left behind and overwritten
    // by the next selection.
    if (discard) {
        AlertDialog(
            onDismissRequest = { discard = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        discard = false
                        error.value = null
                        selected.value = null
                    },
                    content = Labels.closeInputsLabel
                )
            },
            dismissButton = { TextButton(onClick = { discard = false }, content = Labels.keepEditingLabel) },
            title = Labels.discardDialogTitle,
            text = Labels.discardDialogBody
        )
    }
    // Selection and values are read again at confirm time, so the submit uses the draft as it
    // stands then; nothing is launched if either is missing.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirm = false
                        val vehicle = selected.value
                        val values = draft.coreOrNull()
                        if (vehicle != null && values != null) {
                            error.value = null
                            // Set before the launch, so every control is disabled from the next
                            // frame on, before the submit has started.
                            busy.value = true
                            scope.launch {
                                submitVehicleUpdate(expired, session, vehicle, values, selected, revision, error, busy)
                            }
                        }
                    },
                    content = Labels.sendLabel
                )
            },
            dismissButton = { TextButton(onClick = { confirm = false }, content = Labels.cancelLabel) },
            title = Labels.sendDialogTitle,
            text = Labels.sendDialogBody
        )
    }
}
