package de.velrarex.driver

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException

// Driver chat screen: binds the chat, lists conversations and contacts,
// and shows, pages and sends the messages of the selected conversation.
@Composable
private fun DriverMessagesContent(
    client: DriverSessionClient,
    onExpired: () -> Unit,
    onBack: () -> Unit,
    legacyMode: Boolean,
    onSwitchContext: () -> Unit,
) {
    val context = LocalContext.current
    // The journal is recreated whenever the client or mode changes, and its flag is the inverse of
    // legacyMode.
    val journal = remember(client, legacyMode) {
        MessageJournal(context.applicationContext, !legacyMode)
    }
    val bindingState = remember { mutableStateOf<DriverChatBinding?>(null) }
    val loadedBinding by bindingState
    val actor = loadedBinding?.actor
    val capabilitiesState = remember { mutableStateOf<DriverChatCapabilities?>(null) }
    var capabilities by capabilitiesState
    var contacts by remember { mutableStateOf<List<DriverChatContact>?>(null) }
    var contactPage by remember { mutableIntStateOf(0) }
    val contextReady =
        if (legacyMode) capabilities?.legacyHistory == true else capabilities?.available == true
    val pendingState = remember { mutableStateOf<PendingDriverMessage?>(null) }
    val outbound by pendingState
    var conversation by remember { mutableStateOf<DriverConversation?>(null) }
    var threads by remember { mutableStateOf(emptyList<DriverConversation>()) }
    var timeline by remember { mutableStateOf(emptyList<DriverMessage>()) }
    val draftState = remember { mutableStateOf("") }
    var recipient by draftState
    val noticeState = remember { mutableStateOf<String?>(null) }
    var notice by noticeState
    val busyState = remember { mutableStateOf(true) }
    val loading by busyState
    var page by remember { mutableIntStateOf(0) }
    var part by remember { mutableStateOf(false) }
    val reloadState = remember { mutableIntStateOf(0) }
    var refresh by reloadState
    var incremental by remember { mutableLongStateOf(0L) }
    val beforeState = remember { mutableStateOf<Long?>(null) }
    var activeBefore by beforeState
    val afterState = remember { mutableStateOf<Long?>(null) }
    var activeAfter by afterState
    val historyPageState = remember { mutableStateOf<DriverChatHistory?>(null) }
    var history by historyPageState
    var failed by remember { mutableStateOf<String?>(null) }
    var stale by remember { mutableStateOf<String?>(null) }
    var leaveThread by remember { mutableStateOf(false) }
    var offline by remember { mutableStateOf(false) }
    val boundary = rememberCoroutineScope()
    // Resets all paging cursors and the draft. refresh++ forces a new read even when no other
    // effect key changed.
    fun clearThread() {
        conversation = null
        timeline = emptyList()
        incremental = 0L
        activeBefore = null
        activeAfter = null
        history = null
        recipient = ""
        refresh++
    }
    fun goBack() {
        when {
            conversation == null -> onBack()
            // An unsent draft with no pending message asks for confirmation first. With a pending
            // message the thread is cleared directly.
            recipient.isNotBlank() && outbound == null -> leaveThread = true
            else -> clearThread()
        }
    }
    BackHandler {
        // Back is ignored while initialization is running.
        if (!loading) goBack()
    }
    LaunchedEffect(client, legacyMode) {
        DriverMessagesContent_initialize(client, onExpired, busyState, noticeState, legacyMode, journal, bindingState, capabilitiesState, pendingState)
    }
    // Initialization is retried while no binding is loaded, but not while another run is still
    // busy.
    DriverAutoReadEffect(arrayOf<Any?>(client, legacyMode), loadedBinding == null) {
        if (!loading) DriverMessagesContent_initialize(client, onExpired, busyState, noticeState, legacyMode, journal, bindingState, capabilitiesState, pendingState)
    }
    // Identifies the view that a finished read belongs to.
    val currentReadKey =
        "$actor:$legacyMode:${loadedBinding?.generation}:${conversation?.id ?: "inbox"}:$page:$contactPage:$activeBefore:$activeAfter"
    DriverAutoReadEffect(
        arrayOf<Any?>(loadedBinding, conversation?.id, page, contactPage, activeBefore, activeAfter, refresh),
        actor != null && !loading && !leaveThread && !offline,
    ) {
        // Each read calls requireChatBinding after its fetch and before any state write, so if
        // that check throws, nothing from this read is assigned and the catch blocks below handle
        // it.
        val binding = loadedBinding ?: return@DriverAutoReadEffect
        try {
            val state = withContext(Dispatchers.IO) { client.loadCapabilities(binding) }
            client.requireChatBinding(binding)
            capabilities = state
            val available = if (legacyMode) state.legacyHistory else state.available
            if (!available) {
                threads = emptyList()
                timeline = emptyList()
                contacts = null
                // The read key is still marked done, so the screen shows the failure text instead
                // of an endless progress bar.
                stale = currentReadKey
                failed = if (legacyMode) {
                    "Dieser bisherige Gesprächsbereich ist für die aktuelle Anmeldung nicht verfügbar."
                } else {
                    "Der Fahrerchat ist auf dem Server noch nicht aktiviert."
                }
                return@DriverAutoReadEffect
            }
            val target = conversation
            if (target == null) {
                val listed = withContext(Dispatchers.IO) {
                    client.loadConversations(binding, legacyMode, page)
                }
                // Contacts are optional: a failed lookup keeps the conversation list.
                val reachable = if (legacyMode) null else try {
                    withContext(Dispatchers.IO) { client.loadTargets(binding, contactPage) }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: DriverWelcomeUnauthorized) {
                    throw error
                } catch (_: Exception) {
                    client.requireChatBinding(binding)
                    null
                }
                client.requireChatBinding(binding)
                threads = listed
                contacts = reachable
                // A full page of 50 means more may follow. The cap keeps the next offset at most
                // 1,000,000: page 999950 can advance once, page 1000000 cannot.
                part = listed.size == 50 && page <= 999950
            } else if (legacyMode) {
                val retrieved = withContext(Dispatchers.IO) { client.loadIncoming(binding, target, incremental) }
                client.requireChatBinding(binding)
                timeline = DriverMessagesParser.merge(timeline, retrieved)
                // The legacy cursor moves to the last received sequence, so the next refresh or
                // "Mehr laden" fetches only newer items, which merge adds to the existing
                // timeline. An empty batch leaves the cursor unchanged.
                if (retrieved.isNotEmpty()) incremental = retrieved.last().sequence
                part = retrieved.size == 50
            } else {
                val retrieved = withContext(Dispatchers.IO) {
                    client.loadHistory(binding, target, activeBefore, activeAfter)
                }
                client.requireChatBinding(binding)
                timeline = retrieved.items
                history = retrieved
                // With no newest message the cursor is 0, which keeps "Aktualisieren" disabled.
                incremental = retrieved.newest ?: 0L
                part = false
            }
            // Marking the read key as done hides the progress bar and lets the lists show. A
            // change of conversation, page, cursor or binding generation alters currentReadKey, so
            // older data stays hidden until the next read completes.
            stale = currentReadKey
            failed = null
        } catch (error: CancellationException) {
            throw error
        } catch (_: DriverWelcomeUnauthorized) {
            onExpired()
        } catch (_: Exception) {
            failed =
                "Nachrichten derzeit nicht bestätigt. Vorhandene Texte können unvollständig sein."
        }
    }
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            if (conversation == null) {
                if (legacyMode) "Bisherige Gespräche" else "Fahrerchat"
            } else {
                conversation?.label ?: "Gespräch mit der Disposition"
            },
            Modifier.driverHeading(), style = MaterialTheme.typography.headlineMedium
        )
        // Progress is shown during initialization, and while the current view has not yet been
        // read successfully.
        if (loading || actor != null && contextReady && stale != currentReadKey && failed == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        failed?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.driverStatus()) }
        notice?.let { Text(it, color = MaterialTheme.colorScheme.primary, modifier = Modifier.driverStatus()) }
        outbound?.let { status ->
            OutlinedCard(Modifier.fillMaxWidth()) { Text(status.body) }
        }
        if (conversation == null) {
            if (capabilities != null && !contextReady) {
                Text(
                    if (legacyMode) "Bisherige Gespräche sind hier nicht freigegeben."
                    else "Der neue Fahrerchat ist noch nicht aktiviert. Gespeicherte Texte werden nicht gelöscht."
                )
            }
            if (legacyMode || capabilities?.legacyHistory == true) {
                // Switching context is hidden while a message is still pending.
                if (outbound == null) {
                    OutlinedButton(
                        onSwitchContext,
                        enabled = !loading
                    ) {
                        Text(
                            if (legacyMode) "Zum Fahrerchat" else "Bisherige Gespräche öffnen"
                        )
                    }
                }
            }
            if (!legacyMode && contextReady) {
                Text("Neues Gespräch", style = MaterialTheme.typography.titleMedium)
                // Contacts are listed only if they belong to the current read key and no failure
                // is shown.
                val loadedContacts = contacts?.takeIf { stale == currentReadKey && failed == null }
                if (stale == currentReadKey && contacts == null) Text(
                    "Ansprechpartner derzeit nicht abrufbar. Bestehende Gespräche bleiben verfügbar.",
                    color = MaterialTheme.colorScheme.error
                )
                if (loadedContacts?.isEmpty() == true && failed == null) Text("Keine aktuell sichtbaren Ansprechpartner auf dieser Seite.")
                (loadedContacts ?: emptyList()).forEach { contact ->
                    OutlinedButton(
                        { conversation = null; recipient = "" },
                        enabled = !loading
                    ) { Text(contact.label) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Contact pages step by 50 and never go below 0.
                    TextButton(
                        { contactPage = (contactPage - 50).coerceAtLeast(0) },
                        enabled = !loading && contactPage > 0
                    ) { Text("Zurück") }
                    TextButton(
                        { contactPage += 50 },
                        enabled = !loading && contacts?.size == 50 && contactPage <= 999950
                    ) { Text("Weiter") }
                }
            }
            // The empty hint appears only after a successful read for this exact view, never for
            // data still loading.
            if (contextReady && threads.isEmpty() && !loading && stale == currentReadKey && failed == null) {
                Text(
                    if (legacyMode) "Keine bisherigen Gespräche auf dieser Seite."
                    else "Noch keine Fahrergespräche auf dieser Seite. Du kannst einen sichtbaren Ansprechpartner auswählen."
                )
            }
            (if (stale == currentReadKey) threads else emptyList()).forEach { thread ->
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Text(
                        thread.label ?: ""
                    )
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(
                    { page = (page - 50).coerceAtLeast(0) },
                    enabled = !loading && page > 0
                ) { Text("Zurück") }
                TextButton(
                    { page += 50 },
                    enabled = !loading && part
                ) { Text("Weiter") }
            }
        } else {
            if (timeline.isEmpty() && !loading && stale == currentReadKey && failed == null)
                Text(
                    if (!legacyMode) {
                        // A null latest means the conversation has no messages at all. Otherwise
                        // only the selected slice is empty.
                        if (history?.latest == null) "Der Server meldet noch keine Nachrichten in diesem Gespräch."
                        else "Keine Nachrichten im gewählten Ausschnitt."
                    } else "Der Server meldet noch keine Nachrichten in diesem Gespräch."
                )
            timeline.forEach { message ->
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(
                            when {
                                // Messages from the bound actor are labelled as the driver's own.
                                message.sender == actor -> "Du"
                                legacyMode -> "Gesprächsteilnehmer"
                                else -> "Disposition"
                            },
                            style = MaterialTheme.typography.labelMedium
                        )
                        Text(message.body)
                        Text(
                            try {
                                // sentAt is read as an ISO offset date-time and shown in the
                                // device zone. Any parse failure shows the raw value.
                                OffsetDateTime.parse(message.sentAt)
                                    .atZoneSameInstant(ZoneId.systemDefault())
                                    .format(
                                        DateTimeFormatter.ofPattern(
                                            "dd.MM.yyyy HH:mm",
                                            Locale.GERMAN
                                        )
                                    )
                            } catch (_: Throwable) {
                                message.sentAt
                            },
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
            if (!legacyMode) {
                Text(
                    if (activeBefore == null && activeAfter == null) "Aktueller Verlauf · neue Nachrichten erscheinen automatisch." else "Älterer Ausschnitt · zum aktuellen Verlauf wechseln, um die neuesten Nachrichten zu sehen.",
                    style = MaterialTheme.typography.bodySmall
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only one cursor is set at a time. Clearing history and timeline avoids
                    // showing the previous slice, and refresh++ forces a reload even if the cursor
                    // value is unchanged.
                    TextButton(
                        onClick = {
                            activeBefore = history?.oldest
                            activeAfter = null
                            history = null
                            timeline = emptyList()
                            incremental = 0L
                            refresh++
                        }, enabled = !loading && failed == null && history?.older == true
                    ) { Text("Älter") }
                    TextButton(
                        onClick = {
                            activeAfter = history?.newest
                            activeBefore = null
                            history = null
                            timeline = emptyList()
                            incremental = 0L
                            refresh++
                        }, enabled = !loading && failed == null && history?.newer == true
                    ) { Text("Neuer") }
                }
                // Both cursors null select the live slice again.
                TextButton(
                    onClick = {
                        activeBefore = null
                        activeAfter = null
                        history = null
                        timeline = emptyList()
                        incremental = 0L
                        refresh++
                    }, enabled = !loading && (activeBefore != null || activeAfter != null)
                ) { Text("Zum aktuellen Verlauf") }
            }
            if (legacyMode && part) TextButton(
                onClick = { refresh++ },
                enabled = !loading
            ) { Text("Mehr laden") }
            Text(
                if (legacyMode) "Bis zu 500 geladene Nachrichten."
                else "Bis zu 50 Nachrichten je Ausschnitt. Ältere Inhalte bleiben erreichbar.",
                style = MaterialTheme.typography.bodySmall
            )
            // Needs a known newest item, which is any cursor value above 0.
            TextButton(
                onClick = { refresh++ },
                enabled = !loading && contextReady && failed == null && incremental > 0L
            ) { Text("Aktualisieren") }
            OutlinedTextField(
                value = recipient,
                onValueChange = { recipient = it.take(4000) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading && outbound == null,
                label = { Text("Nachricht") },
                minLines = 3)
            Button(
                onClick = {
                    if (actor == null) return@Button
                    val target = conversation ?: return@Button
                    try {
                        // Each tap creates a new random id for the message.
                        val submitted = PendingDriverMessage(
                            actor,
                            target.id,
                            UUID.randomUUID().toString(),
                            recipient.trim()
                        )
                        // If validation throws, transmit is never called and the notice states
                        // that nothing was sent.
                        submitted.validate()
                        DriverMessagesContent_transmit(boundary, bindingState, busyState, noticeState, legacyMode, onExpired, client, journal, pendingState, draftState, beforeState, afterState, historyPageState, reloadState, submitted, false)
                    } catch (_: Exception) {
                        notice = "Nachricht prüfen. Es wurde nichts gesendet."
                    }
                },
                enabled = !loading && contextReady && failed == null && actor != null && outbound == null && recipient.isNotBlank()
            ) { Text("Senden") }
        }
        if (failed != null) TextButton(
            onClick = { refresh++ },
            enabled = !loading && actor != null
        ) { Text("Erneut versuchen") }
        TextButton(onClick = { goBack() }, enabled = !loading) {
            Text(if (conversation == null) "Zur Fahrerübersicht" else "Zur Gesprächsliste")
        }
    }
    if (leaveThread) AlertDialog(
        onDismissRequest = { leaveThread = false },
        confirmButton = {
            TextButton(
                onClick = { leaveThread = false; clearThread() }) { Text("Schließen") }
        },
        dismissButton = {
            TextButton(
                { leaveThread = false }) { Text("Abbrechen") }
        },
        title = { Text("Gespräch verlassen?") },
        text = { Text("Der eingegebene Text wird verworfen.") })
    if (offline) AlertDialog(
        onDismissRequest = { offline = false },
        confirmButton = {
            TextButton(
                { offline = false }) { Text("OK") }
        },
        dismissButton = {
            TextButton(
                { offline = false }) { Text("Abbrechen") }
        },
        title = { Text("Ausstehende Nachricht") },
        text = { Text("Die Nachricht wurde noch nicht bestätigt.") })
}
