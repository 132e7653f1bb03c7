/*
 * Runs the driver chat screen in Jetpack Compose, in either a new chat mode or a legacy history
 * mode. The outer composable holds the mode and rebuilds the content whenever the session or the
 * mode changes. The content keeps every piece of view state in remembered holders and passes those
 * holders to top-level helpers that change them. At the start, initializeChat loads the binding,
 * the capabilities and any journaled message. After that, a read effect keyed on the conversation,
 * the paging offsets, the history cursors and a refresh counter fetches the list, legacy batches
 * or a history window. Actions that launch a coroutine raise busy before they launch.
 * transmitMessage and initializeChat lower it in a finally, but only while their coroutine is
 * still active.
 */
package de.velrarex.driver

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Screen entry point: keeps the legacy mode of the messages panel (reset whenever the session
// changes) and passes it, with the session and its callbacks, to the content composable.
@Composable
fun DriverMessagesScreen(
    session: DriverSessionClient,
    expired: () -> Unit,
    back: () -> Unit
) {
    // Keyed on the session, so a new session brings the screen back to the new chat mode. A toggle
    // survives only while the same session stays in place.
    var legacyMode by remember(session) { mutableStateOf(false) }
    // Keying on legacyMode as well as session disposes and rebuilds the content, dropping everything
    // it remembers, on every toggle and not only on a new session.
    key(session, legacyMode) {
        // The last argument flips legacyMode. Because of the key above, each flip throws away all
        // state remembered in the content and starts a new initialization.
        DriverMessagesContent(
            session,
            expired,
            back,
            legacyMode,
            { legacyMode = !legacyMode }
        )
    }
}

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
    // Only the application context is taken from here, so the journal does not hold on to this
    // composition's context.
    val context = LocalContext.current
    // A new journal is built for each client and mode pair. The flag passed is true in the new
    // chat mode and false in legacy mode.
    val journal = remember(client, legacyMode) {
        MessageJournal(context.applicationContext, !legacyMode)
    }
    // The raw holder is kept so that helpers such as initializeChat and transmitMessage can write
    // into it. loadedBinding is the delegated read of the same state.
    val bindingState = remember { mutableStateOf<DriverChatBinding?>(null) }
    val loadedBinding by bindingState
    // Stays null until a binding has loaded. The read effect, the send button and the read key all
    // depend on it, so nothing is fetched or sent before then.
    val actor = loadedBinding?.actor
    val capabilitiesState = remember { mutableStateOf<DriverChatCapabilities?>(null) }
    var capabilities by capabilitiesState
    // null means either not read yet or a failed contact lookup, and legacy mode always leaves it
    // null. An empty list means the lookup succeeded and found no contacts on that page.
    var contacts by remember { mutableStateOf<List<DriverChatContact>?>(null) }
    // Offset into the contact list. The paging buttons move it in steps of 50.
    val contactPageState = remember { mutableIntStateOf(0) }
    var contactPage by contactPageState
    // Uses the capability flag that matches the mode. While capabilities are null this is false,
    // so the buttons that need a ready chat stay disabled.
    val contextReady =
        if (legacyMode) capabilities?.legacyHistory == true else capabilities?.available == true
    // Holds a message that has been written to the journal but not yet confirmed by the server.
    // While it is set, the input is disabled and the mode switch is hidden.
    val pendingState = remember { mutableStateOf<PendingDriverMessage?>(null) }
    val outbound by pendingState
    val conversationState = remember { mutableStateOf<DriverConversation?>(null) }
    var conversation by conversationState
    var threads by remember { mutableStateOf(emptyList<DriverConversation>()) }
    val timelineState = remember { mutableStateOf(emptyList<DriverMessage>()) }
    var timeline by timelineState
    val draftState = remember { mutableStateOf("") }
    var draft by draftState
    val noticeState = remember { mutableStateOf<String?>(null) }
    var notice by noticeState
    // Starts as true, so every action button is disabled until initializeChat's finally lowers it.
    val busyState = remember { mutableStateOf(true) }
    val loading by busyState
    // Offset into the conversation list, moved in steps of 50. conversationCard also uses it to
    // number the cards.
    val pageState = remember { mutableIntStateOf(0) }
    var page by pageState
    var hasMore by remember { mutableStateOf(false) }
    // Its value carries no meaning. Incrementing it only changes a key of the read effect, which
    // forces a new read even when nothing else changed.
    val reloadState = remember { mutableIntStateOf(0) }
    var refresh by reloadState
    // Sequence of the last shown message, and 0 when none is known. The refresh and mark-read
    // buttons stay disabled at 0. In legacy mode the holder itself is handed to
    // fetchIncomingMessages.
    val incrementalState = remember { mutableLongStateOf(0L) }
    var incremental by incrementalState
    // History window cursors for the new mode. When both are null, the newest window is shown. At
    // most one is set at a time by the navigation buttons.
    val beforeState = remember { mutableStateOf<Long?>(null) }
    var activeBefore by beforeState
    val afterState = remember { mutableStateOf<Long?>(null) }
    var activeAfter by afterState
    // The last history window returned. Its oldest, newest, older, newer and latest fields drive
    // the window buttons and the empty-state text.
    val historyPageState = remember { mutableStateOf<DriverChatHistory?>(null) }
    var history by historyPageState
    // Error text of the last read. A successful read resets it to null, and most lists, empty
    // texts and action buttons are shown or enabled only while it is null.
    var failed by remember { mutableStateOf<String?>(null) }
    // Set to the read key when a read finishes, whether or not the feature is available. Lists are
    // shown only when it equals currentReadKey, so results from a previous page or conversation
    // are hidden while a new read is pending.
    var completedReadKey by remember { mutableStateOf<String?>(null) }
    // While this dialog flag is set, the read effect is disabled, so no read runs while the
    // discard question is open.
    var leaveThread by remember { mutableStateOf(false) }
    val confirmForgetState = remember { mutableStateOf(false) }
    var confirmForget by confirmForgetState
    val scope = rememberCoroutineScope()
    // Returns from a conversation to the list. It resets the timeline, the cursors, the history
    // and the draft. The pending message is left untouched.
    fun clearThread() {
        conversation = null
        timeline = emptyList()
        incremental = 0L
        activeBefore = null
        activeAfter = null
        history = null
        draft = ""
        refresh++
    }
    // The checks run in order. With no open conversation, the screen is left. An unsent draft with
    // no pending message asks first, for example draft "Hallo" with outbound null opens the
    // dialog. In every other case, including when a pending message exists, the thread is closed
    // without asking.
    fun goBack() {
        when {
            conversation == null -> onBack()
            draft.isNotBlank() && outbound == null -> leaveThread = true
            else -> clearThread()
        }
    }
    // Back presses are swallowed without effect while busy is set.
    BackHandler {
        if (!loading) goBack()
    }
    // Runs once per client and mode. Because of the outer key, a mode change also disposes this
    // effect, so a cancelled run does not lower busy.
    LaunchedEffect(client, legacyMode) {
        initializeChat(client, onExpired, busyState, noticeState, legacyMode, journal, bindingState, capabilitiesState, pendingState)
    }
    // While no binding has loaded, each run of this block tries initialization again, but only if
    // no other initialization is marked busy. Once the binding is set, enabled turns false.
    DriverAutoReadEffect(client, legacyMode, enabled = loadedBinding == null) {
        // The binding is read again here: a run started after it loaded, but before the effect
        // stops, would be cancelled with busy still set.
        if (!loading && loadedBinding == null) initializeChat(client, onExpired, busyState, noticeState, legacyMode, journal, bindingState, capabilitiesState, pendingState)
    }
    // Identifies the view that a finished read belongs to.
    val currentReadKey =
        "$actor:$legacyMode:${loadedBinding?.generation}:${conversation?.id ?: "inbox"}:$page:$contactPage:$activeBefore:$activeAfter"
    // Each key change or refresh increment starts a new read. Reads are held back until an actor
    // exists and nothing is busy, and also while either confirmation dialog is open. For example,
    // actor a1 in the new mode with generation 3 on list page 50 gives the key
    // a1:false:3:inbox:50:0:null:null.
    DriverAutoReadEffect(
        loadedBinding, conversation?.id, page, contactPage, activeBefore, activeAfter, refresh,
        enabled = actor != null && !loading && !leaveThread && !confirmForget,
    ) {
        // The binding seen at the start of the run is used for every fetch. State is written only
        // after client.requireChatBinding(binding) returns again.
        val binding = loadedBinding ?: return@DriverAutoReadEffect
        try {
            // Capabilities are fetched again on each read, so the state can change while the
            // screen is open.
            val state = withContext(Dispatchers.IO) { fetchChatCapabilities(client, binding) }
            client.requireChatBinding(binding)
            capabilities = state
            val available = if (legacyMode) state.legacyHistory else state.available
            // When the feature is unavailable, the lists are emptied and the key is still marked
            // complete. Because failed is set, the progress bar stops and the error text is shown
            // instead of the empty-state texts.
            if (!available) {
                threads = emptyList()
                timeline = emptyList()
                contacts = null
                completedReadKey = currentReadKey
                failed = if (legacyMode) {
                    "Dieser bisherige Gesprächsbereich ist für die aktuelle Anmeldung nicht verfügbar."
                } else {
                    "Der Fahrerchat ist auf dem Server noch nicht aktiviert."
                }
                return@DriverAutoReadEffect
            }
            val target = conversation
            // With no open conversation, this branch reads a page of conversations and, in the new
            // mode, a page of contacts.
            if (target == null) {
                val listed = withContext(Dispatchers.IO) {
                    fetchConversationPage(client, binding, legacyMode, pageState)
                }
                // Contacts are optional: a failed lookup keeps the conversation list.
                val reachable = if (legacyMode) null else try {
                    // Cancellation and an expired session are rethrown to the outer handlers. Any
                    // other error first repeats the binding check and then gives null, which the
                    // UI reports as contacts that cannot be fetched.
                    withContext(Dispatchers.IO) { fetchChatContacts(client, binding, contactPageState) }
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
                // A full page of 50 suggests more pages, but the offset is capped. For example,
                // page 999950 with 50 items gives true, and the next page 1000000 always gives
                // false.
                hasMore = listed.size == 50 && page <= 999950
            } else if (legacyMode) {
                // The legacy batch is merged into the messages already shown, and the cursor moves
                // to the sequence of the last returned message. An empty batch keeps the old
                // cursor.
                val retrieved = withContext(Dispatchers.IO) { fetchIncomingMessages(client, binding, target, incrementalState) }
                client.requireChatBinding(binding)
                timeline = DriverMessagesParser.merge(timeline, retrieved)
                if (retrieved.isNotEmpty()) incremental = retrieved.last().sequence
                // A full batch of 50 enables the load-more button. That button only bumps refresh,
                // which fetches again from the cursor stored above.
                hasMore = retrieved.size == 50
            } else {
                // In the new mode, the timeline is replaced by the window chosen through
                // beforeState and afterState. Paging runs through the history flags, so hasMore is
                // always false here.
                val retrieved = withContext(Dispatchers.IO) {
                    fetchChatHistory(client, binding, target, beforeState, afterState)
                }
                client.requireChatBinding(binding)
                timeline = retrieved.items
                history = retrieved
                incremental = retrieved.newest ?: 0L
                hasMore = false
            }
            // Reached only after a complete successful read. Marking the key and clearing failed
            // makes the results visible.
            completedReadKey = currentReadKey
            failed = null
        } catch (error: CancellationException) {
            throw error
        } catch (_: DriverWelcomeUnauthorized) {
            // On an expired session the handler is called and failed keeps its previous value.
            onExpired()
        } catch (_: Exception) {
            // A failure leaves completedReadKey at its previous view, so the lists for this view
            // stay hidden. The retry button at the bottom appears.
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
        // The list title follows the mode. A conversation without a label, such as one opened from
        // a pending message, gets the generic title.
        Text(
            if (conversation == null) {
                if (legacyMode) "Bisherige Gespräche" else "Fahrerchat"
            } else {
                conversation?.label ?: "Gespräch mit der Disposition"
            },
            Modifier.driverHeading(), style = MaterialTheme.typography.headlineMedium
        )
        // && binds tighter than ||, so the bar shows while busy. It also shows while a loaded,
        // ready chat has not finished reading the current view and no error is set.
        if (loading || actor != null && contextReady && completedReadKey != currentReadKey && failed == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        failed?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.driverStatus()) }
        notice?.let { Text(it, color = MaterialTheme.colorScheme.primary, modifier = Modifier.driverStatus()) }
        // Shown whenever a journaled, unconfirmed message exists, in the list view and in a
        // conversation alike.
        outbound?.let { status ->
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(status.body)
                    // The check button works only for the same actor that wrote the message.
                    // Another login sees the card but cannot resend it.
                    Button(
                        { sendPendingMessage(status, scope, bindingState, busyState, noticeState, legacyMode, onExpired, client, journal, pendingState, draftState, beforeState, afterState, historyPageState, reloadState) },
                        enabled = !loading && contextReady && actor == status.actor
                    ) { DriverMessagesCheckStatusLabel() }
                    // Opens the pending message's conversation with an empty view and draft. The
                    // pending message stays in place.
                    TextButton(
                        { clearDraft(status, timelineState, incrementalState, beforeState, afterState, historyPageState, draftState, conversationState, reloadState) },
                        enabled = !loading
                    ) { DriverMessagesRelatedConversationLabel() }
                    // Opens the same conversation and drops the pending state. The message text is
                    // put back into the input.
                    TextButton(
                        { discardPending(status, pendingState, timelineState, incrementalState, beforeState, afterState, historyPageState, draftState, conversationState, reloadState) },
                        enabled = !loading
                    ) { DriverMessagesDiscardLabel() }
                    // This only opens the dialog. The removal itself runs from the dialog's
                    // confirm button.
                    TextButton({ confirmForget = true }, enabled = !loading) { DriverMessagesRemoveSavedTextLabel() }
                }
            }
        }
        if (conversation == null) {
            if (capabilities != null && !contextReady) {
                Text(
                    if (legacyMode) "Bisherige Gespräche sind hier nicht freigegeben."
                    else "Der neue Fahrerchat ist noch nicht aktiviert. Gespeicherte Texte werden nicht gelöscht."
                )
            }
            // The switch is offered in legacy mode, or in the new mode when the server reports
            // legacy history. It is hidden while a message is pending.
            if (legacyMode || capabilities?.legacyHistory == true) {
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
                // Contacts are shown only for a finished, error-free read of the current view. A
                // stale list from the previous contact page is never drawn.
                val loadedContacts = contacts?.takeIf { completedReadKey == currentReadKey && failed == null }
                // After a finished read, null contacts in the new mode mean the optional lookup
                // failed.
                if (completedReadKey == currentReadKey && contacts == null) Text(
                    "Ansprechpartner derzeit nicht abrufbar. Bestehende Gespräche bleiben verfügbar.",
                    color = MaterialTheme.colorScheme.error
                )
                // An empty list on this page is reported separately from a failed lookup.
                if (loadedContacts?.isEmpty() == true && failed == null) Text("Keine aktuell sichtbaren Ansprechpartner auf dieser Seite.")
                (loadedContacts ?: emptyList()).forEach { contact ->
                    OutlinedButton(
                        { openContactChat(scope, bindingState, busyState, noticeState, client, onExpired, contact, draftState, beforeState, afterState, incrementalState, historyPageState, conversationState, timelineState, reloadState) },
                        enabled = !loading
                    ) { Text(contact.label) }
                }
                // Contact paging changes contactPage, which is part of the read key, so each step
                // starts a new read.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Moves back 50 and never goes below 0. For example, from 30 it goes to 0.
                    TextButton(
                        { contactPage = (contactPage - 50).coerceAtLeast(0) },
                        enabled = !loading && contactPage > 0
                    ) { DriverMessagesPreviousContactsLabel() }
                    // Next is offered only after a full page of 50 and while the offset is at most
                    // 999950, the same cap as the conversation paging.
                    TextButton(
                        { contactPage += 50 },
                        enabled = !loading && contacts?.size == 50 && contactPage <= 999950
                    ) { DriverMessagesNextContactsLabel() }
                }
            }
            // The empty-list text appears only after a finished, error-free read for this exact
            // view, so it does not flash while a new page loads.
            if (contextReady && threads.isEmpty() && !loading && completedReadKey == currentReadKey && failed == null) {
                Text(
                    if (legacyMode) "Keine bisherigen Gespräche auf dieser Seite."
                    else "Noch keine Fahrergespräche auf dieser Seite. Du kannst einen sichtbaren Ansprechpartner auswählen."
                )
            }
            (if (completedReadKey == currentReadKey) threads else emptyList()).forEachIndexed { position, thread ->
                OutlinedCard(Modifier.fillMaxWidth()) {
                    // The page state is passed along only to number the cards from the current
                    // offset.
                    conversationCard(thread, position, pageState, busyState, timelineState, incrementalState, beforeState, afterState, historyPageState, draftState, conversationState)
                }
            }
            // Changing page changes the read key, so each button starts a new read of the list.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Previous moves back 50 with a floor of 0. Next depends on hasMore, which the
                // read sets.
                TextButton(
                    { page = (page - 50).coerceAtLeast(0) },
                    enabled = !loading && page > 0
                ) { DriverMessagesPageUpLabel() }
                TextButton(
                    { page += 50 },
                    enabled = !loading && hasMore
                ) { DriverMessagesPageDownLabel() }
            }
        } else {
            // In the new mode, an empty result is described by history.latest. A null latest means
            // the conversation has no messages, and otherwise only the chosen window is empty.
            if (timeline.isEmpty() && !loading && completedReadKey == currentReadKey && failed == null)
                Text(
                    if (!legacyMode) {
                        if (history?.latest == null) "Der Server meldet noch keine Nachrichten in diesem Gespräch."
                        else "Keine Nachrichten im gewählten Ausschnitt."
                    } else "Der Server meldet noch keine Nachrichten in diesem Gespräch."
                )
            // Messages are drawn in the order held in the timeline. In legacy mode that is the
            // merged list.
            timeline.forEach { message ->
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(
                            when {
                                // A message counts as the driver's own when its sender equals the
                                // actor of the loaded binding.
                                message.sender == actor -> "Du"
                                legacyMode -> "Gesprächsteilnehmer"
                                else -> "Disposition"
                            },
                            style = MaterialTheme.typography.labelMedium
                        )
                        Text(message.body)
                        Text(
                            try {
                                // sentAt is parsed as an ISO date-time with offset, moved to the
                                // device time zone and formatted in German style. If anything
                                // fails, the raw string is shown as it is.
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
            // Window navigation exists only in the new mode. Each button clears the timeline and
            // history and bumps refresh, so the chosen window is always fetched fresh.
            if (!legacyMode) {
                Text(
                    if (activeBefore == null && activeAfter == null) "Aktueller Verlauf · neue Nachrichten erscheinen automatisch." else "Älterer Ausschnitt · zum aktuellen Verlauf wechseln, um die neuesten Nachrichten zu sehen.",
                    style = MaterialTheme.typography.bodySmall
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Older windows start before the oldest sequence of the current window. This
                    // is enabled only when the server reported older content.
                    TextButton(
                        onClick = {
                            activeBefore = history?.oldest
                            activeAfter = null
                            history = null
                            timeline = emptyList()
                            incremental = 0L
                            refresh++
                        }, enabled = !loading && failed == null && history?.older == true
                    ) { DriverMessagesOlderPageLabel() }
                    // Newer windows start after the newest sequence of the current window and drop
                    // the before cursor.
                    TextButton(
                        onClick = {
                            activeAfter = history?.newest
                            activeBefore = null
                            history = null
                            timeline = emptyList()
                            incremental = 0L
                            refresh++
                        }, enabled = !loading && failed == null && history?.newer == true
                    ) { DriverMessagesNewerPageLabel() }
                }
                // Clearing both cursors goes back to the newest window. This is enabled only while
                // one of them is set.
                TextButton(
                    onClick = {
                        activeBefore = null
                        activeAfter = null
                        history = null
                        timeline = emptyList()
                        incremental = 0L
                        refresh++
                    }, enabled = !loading && (activeBefore != null || activeAfter != null)
                ) { DriverMessagesJumpToNewestLabel() }
            }
            // Shown only after a full legacy batch. Each press continues from the stored cursor.
            if (legacyMode && hasMore) TextButton(
                onClick = { refresh++ },
                enabled = !loading
            ) { DriverMessagesLoadMoreLabel() }
            // The limits shown here are fixed texts and are not checked against any count in this
            // file.
            Text(
                if (legacyMode) "Bis zu 500 geladene Nachrichten."
                else "Bis zu 50 Nachrichten je Ausschnitt. Ältere Inhalte bleiben erreichbar.",
                style = MaterialTheme.typography.bodySmall
            )
            // Enabled only when a cursor is known. A refresh keeps the cursors and the timeline,
            // so in legacy mode it adds newer messages to the current list.
            TextButton(
                onClick = { refresh++ },
                enabled = !loading && contextReady && failed == null && incremental > 0L
            ) { Text("Aktualisieren") }
            // Marks read up to the cursor of the last shown message.
            TextButton(
                onClick = { markConversationRead(scope, conversationState, bindingState, busyState, onExpired, client, legacyMode, incrementalState, noticeState) },
                enabled = !loading && contextReady && failed == null && incremental > 0L
            ) { DriverMessagesMarkAllReadLabel() }
            // Input is cut to 4000 characters on every change, so pasted longer text is shortened
            // without any notice.
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it.take(4000) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading && outbound == null,
                label = { DriverMessagesComposeTitle() },
                minLines = 3)
            // Each press creates a new random id from the trimmed draft. Only exceptions thrown
            // before the launch land in the catch here, such as from validate. Errors inside the
            // launched coroutine are handled by transmitMessage itself.
            Button(
                onClick = {
                    if (actor == null) return@Button
                    val target = conversation ?: return@Button
                    try {
                        val submitted = PendingDriverMessage(
                            actor,
                            target.id,
                            UUID.randomUUID().toString(),
                            draft.trim()
                        )
                        submitted.validate()
                        transmitMessage(scope, bindingState, busyState, noticeState, legacyMode, onExpired, client, journal, pendingState, draftState, beforeState, afterState, historyPageState, reloadState, submitted, false)
                    } catch (_: Exception) {
                        notice = "Nachricht prüfen. Es wurde nichts gesendet."
                    }
                },
                enabled = !loading && contextReady && failed == null && actor != null && outbound == null && draft.isNotBlank()
            ) { DriverMessagesSendLabel() }
        }
        // A retry bumps refresh. It is offered only once the actor has loaded, so a failure before
        // binding is left to the initialization retries.
        if (failed != null) TextButton(
            onClick = { refresh++ },
            enabled = !loading && actor != null
        ) { Text("Erneut versuchen") }
        // Uses the same path as the system back press, including the discard question for an
        // unsent draft.
        TextButton(onClick = { goBack() }, enabled = !loading) {
            Text(if (conversation == null) "Zur Fahrerübersicht" else "Zur Gesprächsliste")
        }
    }
    // Confirming closes the dialog before clearing, which lets the read effect run again for the
    // list.
    if (leaveThread) AlertDialog(
        onDismissRequest = { leaveThread = false },
        confirmButton = {
            TextButton(
                onClick = { leaveThread = false; clearThread() }) { DriverMessagesDiscardLabel() }
        },
        dismissButton = {
            TextButton(
                { leaveThread = false }) { DriverMessagesKeepWritingLabel() }
        },
        title = { DriverMessagesDiscardTitle() },
        text = { DriverMessagesDiscardText() })
    // Asks before the journaled text of the pending message is removed from this device.
    if (confirmForget) AlertDialog(
        onDismissRequest = { confirmForget = false },
        confirmButton = {
            TextButton(
                { removePendingLocally(scope, pendingState, bindingState, busyState, confirmForgetState, onExpired, client, journal, noticeState) }) { DriverMessagesRemoveLocallyLabel() }
        },
        dismissButton = {
            TextButton(
                { confirmForget = false }) { DriverMessagesKeepLabel() }
        },
        title = { DriverMessagesForgetTitle() },
        text = { DriverMessagesForgetText() })
}

// Loads the chat binding, its capabilities and any journaled, unconfirmed message.
private suspend fun initializeChat(
    client: DriverSessionClient,
    expired: () -> Unit,
    busyState: MutableState<Boolean>,
    noticeState: MutableState<String?>,
    legacy: Boolean,
    journal: MessageJournal,
    bindingState: MutableState<DriverChatBinding?>,
    capabilitiesState: MutableState<DriverChatCapabilities?>,
    pendingState: MutableState<PendingDriverMessage?>,
) {
    // All state is reached through the holders passed in, so this code works the same when called
    // from the first effect and from the retry effect.
    var busy by busyState
    var notice by noticeState
    var binding by bindingState
    var capabilities by capabilitiesState
    var pending by pendingState
    // busy is raised and the old notice cleared before any network work starts.
    busy = true
    notice = null
    try {
        try {
            // Binding, capabilities and the journal read run together in one IO block. A failure
            // in any of them leaves all three holders unchanged.
            val restored = withContext(Dispatchers.IO) {
                val chatBinding = client.driverChatBinding()
                val chatCapabilities = client.driverChatCapabilities(chatBinding)
                // A legacy request without legacy history is turned into a general error, so it
                // ends in the retry notice and not in an expired session.
                if (legacy && !chatCapabilities.legacyHistory) {
                    error("Bisheriger Gesprächsbereich nicht verfügbar")
                }
                Triple(chatBinding, chatCapabilities, journal.read(chatBinding.actor))
            }
            // The binding is checked against the client before any holder is written.
            client.requireChatBinding(restored.first)
            binding = restored.first
            capabilities = restored.second
            pending = restored.third
            // A restored message raises a notice. The card then offers its status check before
            // anything else is sent.
            if (restored.third != null) {
                notice = "Ein noch nicht bestätigter Versand wurde verschlüsselt wiederhergestellt. Zuerst dessen Serverstatus prüfen."
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: DriverWelcomeUnauthorized) {
            expired()
        } catch (_: Exception) {
            notice = "Sitzung oder gesicherter Versand konnte nicht geladen werden. Die Verbindung wird automatisch erneut geprüft; es wird nichts gesendet."
        }
    } finally {
        // Cancellation leaves busy as it was, which is why the retry effect checks busy before
        // starting again.
        if (currentCoroutineContext().isActive) busy = false
    }
}

// Secures the message, then delivers it; on success the input and history paging are reset.
private fun transmitMessage(
    scope: CoroutineScope,
    bindingState: MutableState<DriverChatBinding?>,
    busyState: MutableState<Boolean>,
    noticeState: MutableState<String?>,
    legacy: Boolean,
    expired: () -> Unit,
    client: DriverSessionClient,
    journal: MessageJournal,
    pendingState: MutableState<PendingDriverMessage?>,
    textState: MutableState<String>,
    historyBeforeState: MutableState<Long?>,
    historyAfterState: MutableState<Long?>,
    historyPageState: MutableState<DriverChatHistory?>,
    reloadState: MutableIntState,
    message: PendingDriverMessage,
    resume: Boolean,
) {
    // binding is read once when called. Without a binding the function returns before busy is
    // raised, and nothing is sent.
    val binding by bindingState
    var busy by busyState
    var notice by noticeState
    var pending by pendingState
    var text by textState
    var historyBefore by historyBeforeState
    var historyAfter by historyAfterState
    var historyPage by historyPageState
    var reloadKey by reloadState
    val current = binding ?: return
    busy = true
    notice = null
    scope.launch {
        try {
            withContext(Dispatchers.IO) {
                // The message is written to the journal before pending is set and before sending.
                // If the send fails, the card can still offer a retry with the same id.
                saveUnsentMessage(client, current, message, resume, journal)
            }
            pending = message
            withContext(Dispatchers.IO) {
                // resume is passed through to both the journal write and the send. Retries from
                // the pending card pass true.
                sendMessage(resume, client, current, message, legacy, journal)
            }
            // Only a completed send clears pending and the draft. Any exception skips these lines,
            // so the message stays pending.
            pending = null
            text = ""
            // In the new mode, the history cursors reset, so the reload triggered below shows the
            // newest window with the sent message.
            if (!legacy) {
                historyBefore = null
                historyAfter = null
                historyPage = null
            }
            notice = "Vom Server mit Versandkennung und Audit best\u00e4tigt."
            reloadKey += 1
        } catch (e: CancellationException) {
            throw e
        } catch (unauthorized: DriverWelcomeUnauthorized) {
            expired()
        } catch (e: Exception) {
            // The pending state and its journaled copy are kept. A later check from the card
            // resends with the same message id.
            notice = "Versand oder lokale Bereinigung noch nicht best\u00e4tigt. Der gesicherte Vorgang bleibt erhalten. Beim Pr\u00fcfen/Wiederholen wird dieselbe Kennung verwendet."
        } finally {
            if (currentCoroutineContext().isActive) busy = false
        }
    }
}

// The body goes back into the input of its conversation so it can be sent again. The journaled
// copy stays until the next send replaces it.
private fun discardPending(
    message: PendingDriverMessage,
    pending: MutableState<PendingDriverMessage?>,
    messages: MutableState<List<DriverMessage>>,
    cursor: MutableLongState,
    historyBefore: MutableState<Long?>,
    historyAfter: MutableState<Long?>,
    history: MutableState<DriverChatHistory?>,
    draft: MutableState<String>,
    conversation: MutableState<DriverConversation?>,
    reload: MutableIntState
) {
    // The order matters: clearDraft empties the draft, and only afterwards is the message body
    // written back into it.
    clearDraft(message, messages, cursor, historyBefore, historyAfter, history, draft, conversation, reload)
    setPending(pending, null)
    setDraft(draft, message.body)
}

/**
 * Passes resume as true and the existing message unchanged, so a retry keeps the original id and
 * body.
 */
private fun sendPendingMessage(
    message: PendingDriverMessage, scope: CoroutineScope, binding: MutableState<DriverChatBinding?>,
    busy: MutableState<Boolean>, status: MutableState<String?>, legacy: Boolean, expired: () -> Unit,
    client: DriverSessionClient, journal: MessageJournal, pending: MutableState<PendingDriverMessage?>,
    draft: MutableState<String>, historyBefore: MutableState<Long?>, historyAfter: MutableState<Long?>,
    history: MutableState<DriverChatHistory?>, reload: MutableIntState
) {
    // Resend the pending message as a retry.
    transmitMessage(
        scope, binding, busy, status, legacy, expired, client, journal,
        pending, draft, historyBefore, historyAfter, history, reload, message, true
    )
}

// Resets the chat view and starts over in the pending message's conversation.
private fun clearDraft(
    message: PendingDriverMessage,
    messages: MutableState<List<DriverMessage>>,
    cursor: MutableLongState,
    historyBefore: MutableState<Long?>,
    historyAfter: MutableState<Long?>,
    history: MutableState<DriverChatHistory?>,
    draft: MutableState<String>,
    conversation: MutableState<DriverConversation?>,
    reload: MutableIntState
) {
    // Same reset as opening a conversation card, but the reload counter is also bumped. Reopening
    // the conversation that is already open therefore still triggers a read.
    setMessages(messages, emptyList())
    setCursor(cursor, 0L)
    setHistoryBefore(historyBefore, null)
    setHistoryAfter(historyAfter, null)
    setHistory(history, null)
    setDraft(draft, "")
    // Only the id of the pending message is known, so the conversation is built without a label or
    // other fields and the generic title is shown.
    setConversation(conversation, DriverConversation(message.conversation, null, null))
    setCount(reload, counterOf(reload) + 1)
}

/**
 * Starts a conversation with a contact. The actual opening and all later state changes happen in
 * openChat.
 */
private fun openContactChat(
    scope: CoroutineScope,
    binding: MutableState<DriverChatBinding?>,
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
    client: DriverSessionClient,
    expired: () -> Unit,
    contact: DriverChatContact,
    draft: MutableState<String>,
    historyBefore: MutableState<Long?>,
    historyAfter: MutableState<Long?>,
    cursor: MutableLongState,
    history: MutableState<DriverChatHistory?>,
    conversation: MutableState<DriverConversation?>,
    messages: MutableState<List<DriverMessage>>,
    reload: MutableIntState
) {
    // Without a loaded binding, the tap does nothing.
    val active = bindingOf(binding) ?: return
    // Busy is raised and the old status cleared before launching. Nothing here lowers busy again,
    // so that is left to the block built by openContactChatCoroutine, which receives busy.
    setBusy(busy, true)
    setStatus(status, null)
    // openContactChatCoroutine is called right away on the calling side to build the block, and only
    // that block runs in the coroutine.
    scope.launch(
        block = openContactChatCoroutine(
            client = client,
            binding = active,
            expired = expired,
            contact = contact,
            draft = draft,
            historyBefore = historyBefore,
            historyAfter = historyAfter,
            cursor = cursor,
            history = history,
            conversation = conversation,
            messages = messages,
            reload = reload,
            status = status,
            busy = busy
        )
    )
}

/**
 * Draws one list entry. Its number is the page offset plus the position plus 1, for example page
 * 50 and position 0 give 51, which is used for both the fallback title and the open button.
 */
@Composable
private fun ColumnScope.conversationCard(
    item: DriverConversation,
    position: Int,
    index: MutableIntState,
    busy: MutableState<Boolean>,
    messages: MutableState<List<DriverMessage>>,
    cursor: MutableLongState,
    historyBefore: MutableState<Long?>,
    historyAfter: MutableState<Long?>,
    history: MutableState<DriverChatHistory?>,
    draft: MutableState<String>,
    conversation: MutableState<DriverConversation?>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val title = item.label ?: "Gespräch ${currentIndex(index) + position + 1}"
        // A null unread count is shown as unconfirmed, not as zero.
        val unreadCount = item.unread?.toString() ?: "nicht bestätigt"
        Text(
            text = "$title · $unreadCount ungelesen"
        )
        item.createdAt?.let {
            Text("Erstellt: $it")
        }
        // busy is read while drawing, so the card's button follows changes to busy.
        val enabled = !isBusy(busy)
        // Opening resets the timeline, the cursors and the draft but does not bump reload. The
        // change of conversation id in the read key starts the read.
        TextButton(
            onClick = {
                setMessages(messages, emptyList())
                setCursor(cursor, 0L)
                setHistoryBefore(historyBefore, null)
                setHistoryAfter(historyAfter, null)
                setHistory(history, null)
                setDraft(draft, "")
                setConversation(conversation, item)
            },
            enabled = enabled,
            content = {
                val number = currentIndex(index) + position + 1
                Text(
                    text = "Gespräch $number öffnen"
                )
            }
        )
    }
}

/**
 * Marks the open conversation read. Nothing happens while no conversation or binding exists.
 */
private fun markConversationRead(
    scope: CoroutineScope,
    conversation: MutableState<DriverConversation?>,
    binding: MutableState<DriverChatBinding?>,
    busy: MutableState<Boolean>,
    expired: () -> Unit,
    client: DriverSessionClient,
    legacy: Boolean,
    cursor: MutableLongState,
    status: MutableState<String?>
) {
    val active = conversationOf(conversation) ?: return
    val activeBinding = bindingOf(binding) ?: return
    // busy is raised but the status is not cleared here. Both holders go to confirmReadReceipts,
    // together with the cursor holder, which supplies the position to mark.
    setBusy(busy, true)
    scope.launch(
        block = markReadCoroutine(
            expired = expired,
            client = client,
            binding = activeBinding,
            conversation = active,
            legacy = legacy,
            cursor = cursor,
            status = status,
            busy = busy
        )
    )
}

/**
 * Removes the journaled message on confirmation. The work itself runs in pendingMessageCleanup.
 */
private fun removePendingLocally(
    scope: CoroutineScope,
    pending: MutableState<PendingDriverMessage?>,
    binding: MutableState<DriverChatBinding?>,
    busy: MutableState<Boolean>,
    confirmForget: MutableState<Boolean>,
    expired: () -> Unit,
    client: DriverSessionClient,
    journal: MessageJournal,
    notice: MutableState<String?>
) {
    // Both values are read before the dialog flag is cleared, from the holders as they stand at
    // the moment of the tap.
    val message = pendingOf(pending)
    val active = bindingOf(binding)
    // The dialog flag is cleared on every tap, even when nothing is sent.
    setFlag(confirmForget, false)
    // The removal starts only when both a pending message and a binding exist. Only then is busy
    // raised.
    if (message != null && active != null) {
        setBusy(busy, true)
        scope.launch(
            block = removePendingCoroutine(
                expired = expired,
                client = client,
                binding = active,
                pending = message,
                journal = journal,
                notice = notice,
                pendingState = pending,
                busy = busy
            )
        )
    }
}

/**
 * The setters below each write one value into their holder. A write to Compose state recomposes
 * every composable that read it.
 */
private fun setBinding(target: MutableState<DriverChatBinding?>, value: DriverChatBinding?) {
    target.value = value
}

private fun setCapabilities(target: MutableState<DriverChatCapabilities?>, value: DriverChatCapabilities?) {
    target.value = value
}

private fun setContacts(target: MutableState<List<DriverChatContact>?>, value: List<DriverChatContact>?) {
    target.value = value
}

private fun setTick(target: MutableIntState, value: Int) {
    target.intValue = value
}

private fun setPending(target: MutableState<PendingDriverMessage?>, value: PendingDriverMessage?) {
    target.value = value
}

private fun setConversation(target: MutableState<DriverConversation?>, value: DriverConversation?) {
    target.value = value
}

private fun setConversations(target: MutableState<List<DriverConversation>?>, value: List<DriverConversation>?) {
    target.value = value
}

private fun setMessages(target: MutableState<List<DriverMessage>>, value: List<DriverMessage>) {
    // Used by clearDraft and conversationCard to empty the timeline when a conversation opens.
    target.value = value
}

private fun setDraft(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setStatus(target: MutableState<String?>, value: String?) {
    target.value = value
}

private fun setIndex(target: MutableIntState, value: Int) {
    target.intValue = value
}

private fun setCount(target: MutableIntState, value: Int) {
    target.intValue = value
}

private fun setCursor(target: MutableLongState, value: Long) {
    // Writes the cursor holder. Resetting it to 0 disables refresh and mark-read until a read sets
    // it again.
    target.longValue = value
}

private fun setHistoryBefore(target: MutableState<Long?>, value: Long?) {
    target.value = value
}

private fun setHistoryAfter(target: MutableState<Long?>, value: Long?) {
    target.value = value
}

private fun setHistory(target: MutableState<DriverChatHistory?>, value: DriverChatHistory?) {
    target.value = value
}

private fun setTitle(target: MutableState<String?>, value: String?) {
    target.value = value
}

private fun setSubtitle(target: MutableState<String?>, value: String?) {
    target.value = value
}

/**
 * Returns a block that calls openChat when it runs. The arguments are captured when this function
 * is called.
 */
private fun openContactChatCoroutine(
    client: DriverSessionClient,
    binding: DriverChatBinding,
    expired: () -> Unit,
    contact: DriverChatContact,
    draft: MutableState<String>,
    historyBefore: MutableState<Long?>,
    historyAfter: MutableState<Long?>,
    cursor: MutableLongState,
    history: MutableState<DriverChatHistory?>,
    conversation: MutableState<DriverConversation?>,
    messages: MutableState<List<DriverMessage>>,
    reload: MutableIntState,
    status: MutableState<String?>,
    busy: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    openChat(client, binding, expired, contact, conversation, messages, cursor, historyBefore, historyAfter, history, draft, reload, status, busy)
}

/**
 * Returns a block that runs confirmReadReceipts with the conversation and binding captured at the
 * time of the tap.
 */
private fun markReadCoroutine(
    expired: () -> Unit,
    client: DriverSessionClient,
    binding: DriverChatBinding,
    conversation: DriverConversation,
    legacy: Boolean,
    cursor: MutableLongState,
    status: MutableState<String?>,
    busy: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    confirmReadReceipts(expired, client, binding, conversation, legacy, cursor, status, busy)
}

/**
 * Returns a block that runs pendingMessageCleanup for the message captured when the dialog was
 * confirmed, and not for whatever is pending later.
 */
private fun removePendingCoroutine(
    expired: () -> Unit,
    client: DriverSessionClient,
    binding: DriverChatBinding,
    pending: PendingDriverMessage,
    journal: MessageJournal,
    notice: MutableState<String?>,
    pendingState: MutableState<PendingDriverMessage?>,
    busy: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    pendingMessageCleanup(client, binding, pending, journal, expired, pendingState, notice, busy)
}

/**
 * These readers return the holder's value at the time of the call. When called while drawing, as
 * isBusy and currentIndex are in conversationCard, they still subscribe the caller to the state.
 */
private fun bindingOf(target: MutableState<DriverChatBinding?>) = target.value

private fun pendingOf(target: MutableState<PendingDriverMessage?>) = target.value

private fun conversationOf(target: MutableState<DriverConversation?>) = target.value

private fun counterOf(target: MutableIntState) = target.intValue

private fun currentIndex(target: MutableIntState) = target.intValue

private fun isBusy(target: MutableState<Boolean>) = target.value

/**
 * Raises or lowers busy. Actions that launch a coroutine raise it before launching, and the code
 * they launch is left to lower it.
 */
private fun setBusy(target: MutableState<Boolean>, value: Boolean) {
    target.value = value
}

private fun setFlag(target: MutableState<Boolean>, value: Boolean) {
    target.value = value
}
