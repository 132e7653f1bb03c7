/*
 * Shows one assigned tour to a driver, lets the driver advance its status, capture and send
 * loading or delivery proof, open stops in a maps app and switch to GPS tracking. All screen state
 * lives in slots remembered per tour id. A proof draft is created when the tour reaches a proof
 * stage, is backed up to a local vault by one effect and removed again once the server confirms
 * it. A second effect rereads the tour and is skipped while an action or dialog is in progress.
 * Most network and vault steps are checked with requireProofOwner, and a DriverWelcomeUnauthorized
 * from them ends in expired().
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Renders the tour with the given id; expired is called when the session no longer proves the same
 * driver and device generation, back when the driver leaves.
 */
@Composable
fun DriverTourDetailScreen(id: String, session: DriverSessionClient, expired: () -> Unit, back: () -> Unit) {
// Captured once per id, so later comparisons with the live session detect a driver or device
// change while the screen is open.
val proofOwner = remember(id) { session.verifiedActor() }
val proofGeneration = remember(id) { session.deviceGeneration() }
var tracking by remember(id) { mutableStateOf(false) }
// Returning here skips every remember below, so detail, draft and flags are dropped while tracking
// is shown and start fresh (detail null, loading true) when tracking ends.
if (tracking) {
DriverTrackingScreen(session, expired) { tracking = false }
return
}
// Kept as State objects rather than only delegates because resumeProofDraft and
// driverTourProofSave receive them and write them from their coroutines.
val detailState = remember(id) {
mutableStateOf<TourDetail?>(null)
}
var detail by detailState
val errorState = remember(id) {
mutableStateOf<String?>(null)
}
var error by errorState
var lastReadError by remember(id) {
mutableStateOf<String?>(null)
}
// Revision at which a status change was sent; a later read with a higher revision unlocks the
// status button, e.g. sent at 4, a read returning 5 unlocks, a read returning 4 does not.
var statusAttemptRevision by remember(id) {
mutableStateOf<Int?>(null)
}
var statusReadUnlocked by remember(id) {
mutableStateOf(false)
}
val busyState = remember(id) {
mutableStateOf(false)
}
var busy by busyState
var loading by remember(id) {
mutableStateOf(true)
}
val refreshKeyState = remember(id) {
mutableIntStateOf(0)
}
var refreshKey by refreshKeyState
var confirmAdvance by remember(id) {
mutableStateOf(false)
}
var statusCommandAccepted by remember(id) {
mutableStateOf(false)
}
var tourDetailsVisible by remember(id) {
mutableStateOf(false)
}
var helpVisible by remember(id) {
mutableStateOf(false)
}
val proofDraftState = remember(id) {
mutableStateOf<ProofDraft?>(null)
}
var proofDraft by proofDraftState
val proofReceiptState = remember(id) {
mutableStateOf<String?>(null)
}
var proofReceipt by proofReceiptState
val confirmedProofState = remember(id) {
mutableStateOf<ConfirmedProof?>(null)
}
var confirmedProof by confirmedProofState
val storedProofState = remember(id) {
mutableStateOf<StoredLoadingProof?>(null)
}
var storedProof by storedProofState
val proofLocallyResolvedState = remember(id) {
mutableStateOf(false)
}
var proofLocallyResolved by proofLocallyResolvedState
var confirmDraftDiscard by remember(id) {
mutableStateOf(false)
}
// Becomes false once a server receipt exists, so a confirmed draft no longer blocks leaving or
// opening GPS.
val hasUnsentProof = proofDraft?.hasUnsentData == true && proofReceipt == null
fun leaveTour() {
if (hasUnsentProof) confirmDraftDiscard = true else back()
}
// System back is ignored while an action runs; otherwise it follows the same discard check as the
// Zurück button.
BackHandler {
if (!busy) leaveTour()
}
// Creates a fresh draft when the tour enters a proof stage. E.g. a confirmed loading draft with a
// receipt and a tour now in delivery yields a new delivery draft, while an unsent loading draft
// without receipt is kept unless the stored proof matches it as empty.
LaunchedEffect(detail?.state, detail?.revision) {
val tour = detail ?: return@LaunchedEffect
val restored = storedProof
val canReplaceEntireProof = restored
?.matchesEmptyDraft(proofDraft, proofOwner, proofGeneration) == true
if (tour.state !in setOf("loading", "delivery")) return@LaunchedEffect
val existing = proofDraft
if (existing != null) {
// An unsent draft is only replaced once it is confirmed or restorable.
if (proofReceipt == null && !canReplaceEntireProof) return@LaunchedEffect
if (existing.stage == tour.state) return@LaunchedEffect
}
// Receipt, confirmation and restored proof belong to the old draft, so they are cleared together
// with its replacement.
proofDraft = ProofDraft(tour.id, tour.revision, tour.state)
proofReceipt = null
confirmedProof = null
storedProof = null
proofLocallyResolved = false
}
val scope = rememberCoroutineScope()
val context = LocalContext.current
// Not keyed on id, so one vault instance serves every tour this composition shows.
val vault = remember { ProofVault(context.applicationContext) }
// Read on each recomposition, unlike proofOwner, so the resume and send controls follow the live
// session.
val privacyActor = session.verifiedActor()
var backupStatus by remember(id) {
mutableStateOf("Noch kein gesicherter Entwurf")
}
// Either deletes the local copy of a server-confirmed draft or saves an unsent draft; it skips
// during a send, where busy is set and no receipt exists yet.
LaunchedEffect(proofDraft, proofReceipt, confirmedProof) {
val newDraft = proofDraft ?: return@LaunchedEffect
if (busy && proofReceipt == null) return@LaunchedEffect
try {
val storageOwner = requireProofOwner(proofOwner, session, proofGeneration)
val finalized = confirmedProof
if (proofReceipt != null && finalized != null) {
// A mismatch throws IllegalStateException, which the generic catch below turns into the
// unconfirmed-backup status.
check(finalized.actor == storageOwner && finalized.reference == proofReceipt)
val removed = withContext(Dispatchers.IO) {
removeConfirmedProof(
vault = vault,
proof = finalized,
id = id,
proofOwner = proofOwner,
session = session,
proofGeneration = proofGeneration,
)
}
backupStatus = if (removed) {
"Serverbestätigten Entwurf lokal entfernt"
} else {
"Privaten Entwurf behalten; Sicherungsstand prüfen"
}
return@LaunchedEffect
}
if (!newDraft.hasUnsentData) return@LaunchedEffect
// The ticket is taken before switching to IO, from the draft instance that is then saved.
val ticket = vault.ticket(storageOwner, id, newDraft)
backupStatus = "Private Sicherung läuft …"
val saved = withContext(Dispatchers.IO) {
saveProof(
vault = vault,
actor = storageOwner,
draft = newDraft,
ticket = ticket,
proofOwner = proofOwner,
session = session,
proofGeneration = proofGeneration,
)
}
// The success text is only shown if the draft and session did not change during the save;
// otherwise the running status stays until the next run.
if (saved && proofDraft == newDraft && storageOwner == session.verifiedActor() &&
session.deviceGeneration() == proofGeneration
) {
backupStatus = "Entwurf privat und verschlüsselt gesichert"
}
} catch (failure: CancellationException) {
throw failure
} catch (failure: Exception) {
backupStatus = "Private Sicherung nicht bestätigt. Entwurf vor dem Beenden prüfen."
}
}
// Re-reads the tour whenever the id or refreshKey changes.
DriverAutoReadEffect(id, refreshKey) {
// Reads are skipped entirely while an action or dialog is active.
if (busy || confirmAdvance || confirmDraftDiscard) return@DriverAutoReadEffect
val current = detail
// The progress bar appears only for the first read that has no earlier error; background rereads
// leave the screen as it is.
loading = current == null && lastReadError == null
try {
val tour = withContext(Dispatchers.IO) {
fetchOwnedTour(session, id, proofOwner, proofGeneration)
}
requireProofOwner(proofOwner, session, proofGeneration)
// A user action can begin before this read finishes. Keep its atomic
// busy/local-status state intact and let the following poll refresh truth.
if (busy || confirmAdvance || confirmDraftDiscard || detail != current) return@DriverAutoReadEffect
val attempt = statusAttemptRevision
// A manual refresh after a status command, or any read newer than the attempted revision, lifts
// the status lock.
val unlockStatus = statusReadUnlocked ||
(attempt != null && tour.revision > attempt)
detail = tour
if (unlockStatus) {
statusCommandAccepted = false
statusReadUnlocked = false
statusAttemptRevision = null
// An error from a proof send still in progress is left visible.
if (!proofLocallyResolved) error = null
}
lastReadError = null
} catch (failure: CancellationException) {
throw failure
} catch (_: DriverWelcomeUnauthorized) {
expired()
} catch (_: Exception) {
// A failed read hides the tour but leaves the draft state untouched; the proof area is then hidden
// unless a send is pending.
if (!busy) {
detail = null
// Technical details stay out of the UI.
lastReadError = "Transportdetails derzeit nicht bestätigt. Dein Nachweisentwurf bleibt erhalten; erneute Prüfung erfolgt automatisch."
}
} finally {
// A cancelled read must not write state, since the effect may already be running for a new key.
if (currentCoroutineContext().isActive) loading = false
}
}
Column(
modifier = Modifier
.fillMaxSize()
.imePadding()
.verticalScroll(rememberScrollState())
.padding(20.dp),
verticalArrangement = Arrangement.spacedBy(12.dp),
) {
Text("Deine Tour", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.driverHeading())
if (busy || loading) LinearProgressIndicator(Modifier.fillMaxWidth())
lastReadError?.let {
Text(
it,
color = MaterialTheme.colorScheme.error,
modifier = Modifier.driverStatus(),
)
}
error?.let {
Text(
it,
color = MaterialTheme.colorScheme.error,
modifier = Modifier.driverStatus(),
)
}
detail?.let { tour ->
val step = DriverTourJourney.step(tour.state)
Text(
step.title,
style = MaterialTheme.typography.headlineSmall,
modifier = Modifier.driverHeading(),
)
Text(step.instruction, modifier = Modifier.driverStatus())
// Only show the address you need next.
val nextStop = if (
tour.state in setOf("driver_accepted", "approach", "loading")
) {
tour.stops.firstOrNull()
} else {
tour.stops.lastOrNull()
}
nextStop?.let {
Text(it.address, style = MaterialTheme.typography.titleMedium)
}
if (tour.state in setOf("approach", "transport")) {
Text(
"Automatische Ankunft ist für diese App noch nicht bestätigt. " +
"Wenn du dort bist, tippe auf „Ich bin angekommen“.",
)
}
if (tour.nextState != null) {
// True when this screen holds a server-confirmed loading proof for the current tour and session,
// or when the vault restored a stored proof for this tour while the draft is still empty.
val alreadyDone = confirmedProof?.let {
it.actor == proofOwner &&
it.reference == proofReceipt &&
it.draft == proofDraft &&
it.draft.matches(tour) &&
it.draft.stage == "loading" &&
it.draft.loadingId == it.reference &&
session.verifiedActor() == proofOwner &&
session.deviceGeneration() == proofGeneration
} == true ||
(
!proofLocallyResolved &&
proofReceipt == null &&
storedProof?.matches(tour, proofOwner, proofGeneration) == true &&
storedProof?.matchesEmptyDraft(proofDraft, proofOwner, proofGeneration) ==
true
)
// While loading, the status change waits for a confirmed loading proof.
if (tour.state != "loading" || alreadyDone) {
// The status change is guarded twice: by the button's enabled flag and again inside the click, so
// a second tap before recomposition sends nothing.
Button(
onClick = {
val currentDetail = detail
if (
currentDetail != null && !busy && !statusCommandAccepted &&
currentDetail.nextState != null
) {
statusAttemptRevision = currentDetail.revision
busy = true
// Stays true after success and failure alike, keeping the button disabled until a newer read or a
// manual refresh clears it.
statusCommandAccepted = true
error = null
scope.launch {
try {
withContext(Dispatchers.IO) {
advanceTour(
session = session,
current = currentDetail,
proofOwner = proofOwner,
proofGeneration = proofGeneration,
)
}
requireProofOwner(proofOwner, session, proofGeneration)
// Triggers a reread whose higher revision clears the status lock.
refreshKey += 1
} catch (failure: CancellationException) {
throw failure
} catch (_: DriverWelcomeUnauthorized) {
expired()
} catch (failure: DriverCommandUncertain) {
error =
"Übertragung unklar. Vor einer erneuten Aktion den Serverstand aktualisieren."
} catch (failure: DriverApiError) {
error = failure.message
} catch (_: Exception) {
error = "Status nicht bestätigt. Bitte Serverstand aktualisieren."
} finally {
busy = false
}
}
}
},
modifier = Modifier
.fillMaxWidth()
.heightIn(min = 60.dp),
enabled = !busy && !statusCommandAccepted,
) {
Text(
text = step.action ?: "Weiter",
)
}
}
}
TextButton(onClick = { tourDetailsVisible = !tourDetailsVisible }) {
Text(if (tourDetailsVisible) "Auftragsdetails schließen" else "Adresse, Fracht und Karten öffnen")
}
if (tourDetailsVisible) {
// Disabled with unsent proof because entering tracking drops the in-memory draft.
OutlinedButton(
onClick = { tracking = true },
enabled = !busy && !hasUnsentProof,
) {
Text("GPS öffnen")
}
// With stops A and B the route reads "A → B"; fewer than two stops show a generic label.
val route = if (tour.stops.size >= 2) {
"${tour.stops.first().address} → ${tour.stops.last().address}"
} else {
"Zugewiesener Transport"
}
DriverOrderIdentity(tour.id, route)
if (tour.start != null && tour.end != null) {
Text("${transportTime(tour.start)} bis ${transportTime(tour.end)}")
}
Text("Fahrzeug: " + (tour.vehicle ?: "Nicht verfügbar – Disposition kontaktieren"))
tour.warnings.forEach { warning ->
Text(
warning,
color = MaterialTheme.colorScheme.error,
modifier = Modifier.driverStatus(),
)
}
tour.stops.forEach { stop ->
HorizontalDivider()
Text(stop.label, style = MaterialTheme.typography.titleMedium)
Text(stop.address)
if (!stop.verified) {
Text("Adresse nicht verifiziert", color = MaterialTheme.colorScheme.error)
}
stop.warning?.let { warning ->
if (warning.isNotBlank()) {
Text(warning, color = MaterialTheme.colorScheme.error)
}
}
if (stop.contact.isNotBlank()) {
Text("Kontakt: ${stop.contact}")
}
if (stop.loading.isNotBlank()) {
Text("Verladung: ${loadingLabel(stop.loading)}")
}
if (stop.notes.isNotBlank()) {
Text(stop.notes)
}
// The tour is refetched first, so the maps app opens only while the session still owns the tour.
TextButton(
onClick = {
busy = true
scope.launch {
try {
withContext(Dispatchers.IO) {
fetchOwnedTour(session, id, proofOwner, proofGeneration)
}
context.openStopInMaps(stop)
} catch (failure: CancellationException) {
throw failure
} catch (_: DriverWelcomeUnauthorized) {
expired()
} catch (_: Exception) {
error = "Karten-App konnte nicht geöffnet werden."
} finally {
busy = false
}
}
},
enabled = !busy && stop.verified,
) {
Text("In Karten öffnen")
}
}
HorizontalDivider()
Text(
"Fracht / Ladung",
style = MaterialTheme.typography.titleLarge,
modifier = Modifier.driverHeading(),
)
if (tour.freight == null) {
Text("Frachtdaten noch nicht verfügbar – Disposition kontaktieren")
}
tour.freight?.forEach { freight ->
Text("${freight.quantity} × ${freight.description} · ${carrierLabel(freight.carrier)}")
Text("${freight.length} × ${freight.width} × ${freight.height} cm · ${freight.weight} kg")
Text("Stapelbarkeit: ${stackingLabel(freight.stackability)}")
if (freight.special) {
Text("Besondere Handhabung beachten", color = MaterialTheme.colorScheme.error)
}
}
}
if (tour.state == "delivery") {
Text(
"Nach dem Foto unterschreibt die empfangende Person. " +
"Speichern schließt den Auftrag nach Serverbestätigung ab.",
)
}
}
// The backup status and resume button also appear while a send or handover is unresolved.
if (helpVisible || proofLocallyResolved) {
Text(backupStatus, style = MaterialTheme.typography.bodySmall)
}
if (helpVisible || proofLocallyResolved) {
TextButton(
onClick = resume@{
val owner = proofOwner ?: return@resume
val unsent = proofDraft
// Resuming would overwrite the unsent draft, so it is refused until the draft is sent or
// discarded.
if (unsent != null && unsent.hasUnsentData && proofReceipt == null) {
error = "Vor Wiederaufnahme den aktuellen Entwurf prüfen oder ausdrücklich verwerfen."
return@resume
}
busy = true
scope.launch {
// The restored draft is locked only when it differs from the server's current tour.
resumeProofDraft(
expired, vault, owner, id, owner, session, proofGeneration, errorState, proofDraftState, proofReceiptState,
confirmedProofState, storedProofState, proofLocallyResolvedState, busyState,
)
}
},
enabled = !busy && privacyActor != null,
) {
Text("Gesicherten Entwurf fortsetzen")
}
}
// A draft is shown only for the stage the tour is in, or while a send for it is still unresolved.
proofDraft?.takeIf { detail?.state == it.stage || proofLocallyResolved }?.let { draft ->
val restoredProof = storedProof?.takeIf {
!proofLocallyResolved &&
proofReceipt == null &&
it.matches(detail, proofOwner, proofGeneration) &&
it.matchesEmptyDraft(draft, proofOwner, proofGeneration)
}
restoredProof?.let {
Text(
"Gespeicherter Beladungsnachweis bestätigt · ${it.photoCount} Ladungsfotos. " +
"Der Statuswechsel bleibt eine eigene Bestätigung.",
modifier = Modifier.driverStatus(),
)
}
if (
draft.stage == "loading" && draft.loadingId != null && draft.photos.isEmpty() &&
proofReceipt == null
) {
Text(
"Die Übergabe ist erfasst. Jetzt Ladungsfotos aufnehmen und den Nachweis ausdrücklich senden.",
modifier = Modifier.driverStatus(),
)
}
val currentTour = detail
// A draft whose revision or stage no longer matches the tour stays visible but cannot be edited.
if (currentTour != null && proofReceipt == null && !draft.matches(currentTour)) {
Text(
"Der Transportstand hat sich geändert. Nachweisentwurf bleibt erhalten; nicht erneut senden.",
color = MaterialTheme.colorScheme.error,
)
}
// Changing any of these identities recreates the editor, dropping its internal input state.
key(proofOwner, proofGeneration, draft.orderId, draft.revision, draft.stage) {
val canEdit = !busy && !confirmAdvance && !confirmDraftDiscard && currentTour != null &&
(draft.matches(currentTour) || proofLocallyResolved) &&
session.verifiedActor() == proofOwner &&
session.deviceGeneration() == proofGeneration
ProofEditor(
draft,
privacyActor != null,
canEdit,
{ updated ->
if (
!busy && !confirmAdvance && !confirmDraftDiscard && !proofLocallyResolved &&
proofReceipt == null && restoredProof == null && proofDraft == draft
) {
val tour = detail
if (
tour != null && draft.matches(tour) &&
session.verifiedActor() == proofOwner &&
session.deviceGeneration() == proofGeneration &&
updated.orderId == draft.orderId &&
updated.revision == draft.revision &&
updated.stage == draft.stage &&
updated.loadingId == draft.loadingId
) {
storedProof = null
proofDraft = updated
}
}
},
{
// Registers the loading handover; proofLocallyResolved stays true after a failure, keeping the
// error, backup status and resume controls visible.
busy = true
proofLocallyResolved = true
error = null
scope.launch {
try {
val registered = withContext(Dispatchers.IO) {
requireProofOwner(proofOwner, session, proofGeneration)
session.registerLoading(draft, proofOwner, proofGeneration)
}
requireProofOwner(proofOwner, session, proofGeneration)
// The registered draft replaces the local one only if it was not changed meanwhile.
if (proofDraft == draft) proofDraft = registered
proofLocallyResolved = false
} catch (failure: CancellationException) {
throw failure
} catch (_: DriverWelcomeUnauthorized) {
expired()
} catch (_: Exception) {
error = "Übergabe nicht bestätigt. Entwurf bleibt erhalten."
} finally {
busy = false
}
}
},
{ submission ->
if (
!busy && !proofLocallyResolved && proofReceipt == null &&
submission.orderId == draft.orderId &&
submission.revision == draft.revision &&
submission.stage == draft.stage &&
submission.person == draft.person &&
submission.photos == draft.photos &&
submission.remarks == draft.remarks &&
submission.loadingId == draft.loadingId
) {
// Set before busy, but the backup effect sees busy with no receipt and skips, so no backup runs
// during the send.
proofDraft = submission
busy = true
proofLocallyResolved = true
error = null
scope.launch {
try {
val reference = withContext(Dispatchers.IO) {
SaveAndSendProof(
submission = submission,
vault = vault,
actor = requireProofOwner(proofOwner, session, proofGeneration),
id = id,
session = session,
proofOwner = proofOwner,
proofGeneration = proofGeneration,
).run()
}
val reconciledProofOwner =
requireProofOwner(proofOwner, session, proofGeneration)
// Receipt plus confirmedProof make the backup effect delete the local copy for stages that stay on
// this screen.
proofReceipt = reference
confirmedProof = ConfirmedProof(
actor = reconciledProofOwner,
session = session,
generation = proofGeneration,
draft = submission,
reference = reference,
)
proofLocallyResolved = false
helpVisible = false
statusCommandAccepted = false
statusAttemptRevision = null
if (submission.stage == "delivery") {
// The screen leaves before the backup effect runs again, so the confirmed copy is removed here.
withContext(Dispatchers.IO) {
RemoveConfirmedProof(reconciledProofOwner, session, proofGeneration, vault, reconciledProofOwner, id, submission).run()
}
back()
} else {
// For loading, a reread shows the new state while the driver stays on the tour.
refreshKey += 1
}
} catch (failure: CancellationException) {
throw failure
} catch (_: DriverWelcomeUnauthorized) {
expired()
} catch (_: Exception) {
// proofLocallyResolved stays true, so the readback and resume options remain offered.
error = "Antwort unbestätigt; Entwurf bleibt lokal erhalten."
} finally {
busy = false
}
}
}
},
readback@{
// Clearing storedProof first prevents a stale restored proof from unlocking the status change
// during the readback.
val owner = proofOwner ?: return@readback
busy = true
error = null
storedProof = null
scope.launch {
// Also recovers a loading handover or proof the server holds for an empty loading draft.
driverTourProofSave(
draft, proofGeneration, back, expired, owner, session, vault, id, errorState, detailState, proofDraftState,
storedProofState, proofLocallyResolvedState, confirmedProofState, proofReceiptState, refreshKeyState, busyState,
)
}
},
proofReceipt ?: restoredProof?.reference,
// With help open, an empty loading draft offers the readback, which recovers what the server stored.
proofLocallyResolved || (helpVisible && draft.stage == "loading" && !draft.hasUnsentData && draft.loadingId == null),
)
}
}
TextButton(onClick = { helpVisible = !helpVisible }) {
Text(if (helpVisible) "Hilfen schließen" else "Gespeicherten Stand prüfen")
}
// The manual refresh only forces an unlock when a status command is pending; after a read error it
// just rereads.
if (statusCommandAccepted || lastReadError != null) {
TextButton(
onClick = {
statusReadUnlocked = statusCommandAccepted
refreshKey += 1
},
enabled = !busy,
) {
Text("Serverstand aktualisieren")
}
}
TextButton(
onClick = { leaveTour() },
enabled = !busy,
) {
Text("Zurück")
}
}
if (confirmDraftDiscard) {
AlertDialog(
onDismissRequest = { confirmDraftDiscard = false },
confirmButton = {
TextButton(
onClick = discard@{
// The ticket is taken before the dialog closes, so a failure here leaves the dialog and draft in
// place.
val owner = proofOwner ?: return@discard
val current = proofDraft ?: return@discard
val ticket = try {
requireProofOwner(owner, session, proofGeneration)
vault.ticket(owner, id, current)
} catch (_: DriverWelcomeUnauthorized) {
expired()
return@discard
} catch (_: Exception) {
error = "Verwerfen derzeit nicht bestätigt. Entwurf bleibt erhalten."
return@discard
}
confirmDraftDiscard = false
busy = true
scope.launch {
try {
val removed = withContext(Dispatchers.IO) {
requireProofOwner(owner, session, proofGeneration)
vault.discardByUser(owner, id, ticket)
}
requireProofOwner(owner, session, proofGeneration)
// The screen leaves only after the vault reports the draft removed.
if (removed) {
proofDraft = null
back()
} else {
error = "Verwerfen derzeit nicht bestätigt. Entwurf bleibt erhalten."
}
} catch (failure: CancellationException) {
throw failure
} catch (_: DriverWelcomeUnauthorized) {
expired()
} catch (_: Exception) {
error = "Verwerfen derzeit nicht bestätigt. Entwurf bleibt erhalten."
} finally {
busy = false
}
}
},
) { Text("Verwerfen") }
},
dismissButton = {
TextButton(
onClick = { confirmDraftDiscard = false },
) { Text("Zurück") }
},
title = { Text("Foto-Entwurf verwerfen?") },
text = {
Text("Der lokale verschlüsselte Foto-Entwurf wird auf diesem Gerät gelöscht.")
},
)
}
}

/**
 * Returns the owner only while the session still shows the same verified actor and device
 * generation; otherwise, and for a null owner, it throws DriverWelcomeUnauthorized.
 */
internal fun requireProofOwner(
proofOwner: String?,
session: DriverSessionClient,
proofGeneration: Long,
): String {
if (proofOwner == null) throw DriverWelcomeUnauthorized()
if (session.verifiedActor() != proofOwner || session.deviceGeneration() != proofGeneration) {
throw DriverWelcomeUnauthorized()
}
return proofOwner
}

/**
 * Checks ownership before and after the fetch, so a tour fetched across a session change is
 * discarded with DriverWelcomeUnauthorized.
 */
internal fun fetchOwnedTour(
session: DriverSessionClient,
tourId: String,
proofOwner: String?,
proofGeneration: Long,
): TourDetail {
requireProofOwner(proofOwner, session, proofGeneration)
return session.fetchTourDetail(tourId, proofOwner, proofGeneration).also {
requireProofOwner(proofOwner, session, proofGeneration)
}
}
