/*
 * Lets the driver report a new vehicle or a measured specification for an existing one, paging the
 * server's list in steps of 50. A keyed effect loads the actor, the command stored in the local
 * journal and the current page in one round. A stored command blocks new edits and shows either a
 * button to clarify it with the server or, once reported cancelled, buttons to resume or discard
 * its inputs. Resuming sets replaced to the stored command, and that is the only way the submit is
 * enabled while a command is stored. Sends, clarifications and discards run as launched coroutines
 * sharing busy, error and the refresh counter.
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.velrarex.driver.ComposableSingletonsDriverVehicleV2ScreenKt as Labels
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Measured specification and new vehicles, submitted for review as journaled commands. A
 * journaled command blocks new input until its status is clarified.
 */
@Composable
fun DriverVehicleV2Screen(
    session: DriverSessionClient,
    expired: () -> Unit,
    back: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed to the context and built with the application context, so recompositions reuse one
    // journal.
    val journal = remember(context) { VehicleCommandJournal(context.applicationContext) }
    // Null until a load succeeds; without it the submit stays disabled and confirming launches
    // nothing.
    var actor by remember { mutableStateOf<String?>(null) }
    var page by remember { mutableStateOf<VehicleV2Page?>(null) }
    var loading by remember { mutableStateOf(true) }
    var loadFailed by remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf(VehicleSpecificationDraft()) }
    // The stored command whose inputs the editor currently holds; it equals pending.value only
    // after a resume.
    var replaced by remember { mutableStateOf<PendingVehicleCommand?>(null) }
    var confirm by remember { mutableStateOf(false) }
    var close by remember { mutableStateOf(false) }
    var discard by remember { mutableStateOf(false) }
    // Start index of the shown page; any change reruns the load.
    val offset = remember { mutableIntStateOf(0) }
    val refresh = remember { mutableIntStateOf(0) }
    val pending = remember { mutableStateOf<PendingVehicleCommand?>(null) }
    // True once the server reported the stored command as not settled; it swaps the clarify button
    // for resume and discard.
    val cancelled = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<VehicleV2Item?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // A change of either key cancels a running load and starts a new one.
    LaunchedEffect(offset.intValue, refresh.intValue) {
        loading = true
        try {
            // One IO round yields the actor, the journaled command (null when none) and the page.
            val (current, stored, loaded) = withContext(Dispatchers.IO) {
                LoadVehicleV2State(session, journal, offset).load()
            }
            actor = current
            // A command the server reported as cancelled stays cancelled while it is stored.
            if (stored != pending.value) cancelled.value = false
            pending.value = stored
            page = loaded
            loadFailed = false
        } catch (e: CancellationException) {
            throw e
        } catch (_: DriverWelcomeUnauthorized) {
            expired()
        } catch (_: Exception) {
            loadFailed = true
        } finally {
            if (currentCoroutineContext().isActive) loading = false
        }
    }
    // Runs one of the stored-command actions with the shared busy, error and expiry handling.
    fun attempt(failure: String, action: suspend () -> Unit) {
        error.value = null
        busy.value = true
        scope.launch {
            try {
                action()
            } catch (e: CancellationException) {
                throw e
            } catch (_: DriverWelcomeUnauthorized) {
                expired()
            } catch (e: Exception) {
                error.value = failure
            } finally {
                // A coroutine cancelled by leaving the screen does not touch busy, and neither
                // does one whose scope is gone.
                if (currentCoroutineContext().isActive) busy.value = false
            }
        }
    }
    // Null starts a new vehicle from an empty draft, an item starts from its seed. Clearing
    // replaced means an ordinary edit is never taken as taking up the stored command.
    fun edit(item: VehicleV2Item?) {
        error.value = null
        selected.value = item
        draft = item?.seed ?: VehicleSpecificationDraft()
        replaced = null
        editing.value = true
    }

    // Back is ignored while busy; while editing it asks before closing instead of leaving the
    // screen.
    BackHandler { if (!busy.value) { if (editing.value) close = true else back() } }
    Column(
        modifier = Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Fahrzeugangaben", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.driverHeading())
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Also carries the success notice after a submit, so it is not styled as an error.
        error.value?.let { Text(it, modifier = Modifier.driverStatus()) }
        // Read once per composition, so every button below tests the same command.
        val stored = pending.value
        if (stored != null && !cancelled.value) {
            OutlinedButton(
                onClick = {
                    attempt("Fahrzeugbefehl ist noch unbestätigt") {
                        // A true result clears the journal entry, drops the pending command, posts
                        // the notice in the status line and bumps refresh for a reload. A false
                        // result marks the command cancelled, which swaps this button for resume
                        // and discard.
                        if (withContext(Dispatchers.IO) { resolveStoredVehicleCommand(session, stored) }) {
                            withContext(Dispatchers.IO) { clearConfirmedVehicleCommand(journal, stored) }
                            pending.value = null
                            error.value = "Angaben gespeichert. Der aktuelle Freigabestand wird geladen."
                            refresh.intValue += 1
                        } else {
                            cancelled.value = true
                        }
                    }
                },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth(),
                content = Labels.clarifyTransferLabel
            )
        }
        // Hidden while the editor already holds this command's inputs, so a resume cannot load
        // over edits in progress.
        if (stored != null && cancelled.value && !(editing.value && replaced == stored)) {
            OutlinedButton(
                onClick = {
                    attempt("Gesicherte Eingaben konnten nicht geladen werden.") {
                        // Restores the vehicle the command referred to and its inputs on IO;
                        // setting replaced to stored is what unlocks the submit below.
                        val (source, restored) = withContext(Dispatchers.IO) { restoreVehicleV2(session, stored) }
                        selected.value = source
                        draft = restored
                        replaced = stored
                        editing.value = true
                    }
                },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth(),
                content = Labels.resumeSavedInputsLabel
            )
            TextButton(onClick = { discard = true }, enabled = !busy.value, content = Labels.discardUnsavedLabel)
        }
        if (editing.value) {
            // Unlike the core-data screen, this editor also collects dimensions, and the submit
            // waits for specificationOrNull to accept the draft.
            VehicleSpecificationFields(draft, { draft = it }, enabled = !busy.value, collectDimensions = true)
            Button(
                onClick = { confirm = true },
                // A stored command blocks the submit until it is clarified and its inputs are taken up.
                enabled = !busy.value && actor != null && (stored == null || replaced == stored) &&
                    draft.specificationOrNull() != null,
                modifier = Modifier.fillMaxWidth(),
                content = Labels.sendForReviewLabel
            )
            TextButton(onClick = { close = true }, enabled = !busy.value, content = Labels.closeEditingLabel)
        } else {
            // Free only when idle, loaded and with no stored command, so a journaled command
            // blocks both new entries and edits.
            val free = !busy.value && !loading && stored == null
            Button(onClick = { edit(null) }, enabled = free, modifier = Modifier.fillMaxWidth(), content = Labels.reportNewVehicleLabel)
            page?.items?.forEach { item ->
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        Text(
                            "${DriverVehicleParser.classes[item.core.vehicleClass] ?: item.core.vehicleClass} · ${item.core.plate}",
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(vehicleApprovalLabel(item.core.approval))
                        if (item.technicallyApproved) Text("Lademaße freigegeben")
                        TextButton(onClick = { edit(item) }, enabled = free, content = Labels.editLabel)
                    }
                }
            }
            // Steps back by 50 but not below 0: an offset of 120 becomes 70, an offset of 30
            // becomes 0.
            if (offset.intValue > 0) {
                TextButton(
                    onClick = { offset.intValue = maxOf(0, offset.intValue - 50) },
                    enabled = !loading,
                    content = Labels.previousPageLabel
                )
            }
            // The next offset comes from the page itself, and the button is absent when the page
            // reports none.
            page?.next?.let { next ->
                TextButton(onClick = { offset.intValue = next }, enabled = !loading, content = Labels.nextPageLabel)
            }
            if (loadFailed) {
                Text("Fahrzeugdaten derzeit nicht bestätigt.", modifier = Modifier.driverStatus())
                TextButton(onClick = { refresh.intValue += 1 }, enabled = !loading, content = Labels.retryConnectionLabel)
            }
            // Unlike the paging and retry buttons, back is blocked only by a running action, not
            // by a load.
            TextButton(onClick = back, enabled = !busy.value, content = Labels.backLabel)
        }
    }
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirm = false
                        val current = actor
                        if (current != null) {
                            // Built from the actor, the selection (null for a new vehicle) and the
                            // draft as they stand at confirm time.
                            val vehicleCommand = PendingVehicleCommand.create(current, selected.value, draft)
                            error.value = null
                            busy.value = true
                            scope.launch {
                                // The action gets the command, the journal and the state holders,
                                // plus replaced, the stored command whose inputs the draft took
                                // up, if any.
                                ConfirmVehicleCommandAction(
                                    vehicleCommand, expired, session, current, journal, replaced, pending, cancelled,
                                    editing, selected, refresh, error, busy
                                )()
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
    // Leaves editing and drops the selection and replaced; the draft stays until edit or a resume
    // overwrites it.
    if (close) {
        AlertDialog(
            onDismissRequest = { close = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        close = false
                        editing.value = false
                        selected.value = null
                        replaced = null
                    },
                    content = Labels.closeLabel
                )
            },
            dismissButton = { TextButton(onClick = { close = false }, content = Labels.keepEditingLabel) },
            title = Labels.closeDialogTitle,
            text = Labels.closeDialogBody
        )
    }
    // Captured so the dialog and the launched discard act on the same command; once no command is
    // stored, the dialog is not shown even if discard is still set.
    val discardable = pending.value
    if (discard && discardable != null) {
        AlertDialog(
            onDismissRequest = { discard = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        discard = false
                        error.value = null
                        busy.value = true
                        scope.launch {
                            // busy is already set; the captured command and the shared holders are
                            // handed over so the discard can update the screen's state.
                            runPendingVehicleCommand(
                                expired, session, discardable, journal, pending, cancelled, editing, refresh, error, busy
                            )
                        }
                    },
                    content = Labels.discardInputsLabel
                )
            },
            dismissButton = { TextButton(onClick = { discard = false }, content = Labels.keepLabel) },
            title = Labels.discardDialogTitle,
            text = Labels.discardDialogBody
        )
    }
}
