package de.velrarex.driver

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun DriverMessagesContent(
    trip: DriverStateTrip,
    actor: String?,
    storedBinding: DriverChatBinding?,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var binding by remember(storedBinding) { mutableStateOf(storedBinding) }
    var pending by remember { mutableStateOf<PendingDriverMessage?>(null) }
    var text by remember { mutableStateOf("") }
    var notice by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var reloadKey by remember { mutableIntStateOf(0) }
    var historyBefore by remember { mutableStateOf<Long?>(null) }
    var historyAfter by remember { mutableStateOf<Long?>(null) }
    var historyPage by remember { mutableStateOf<DriverChatHistory?>(null) }
    var confirm by remember { mutableStateOf("") }
    var discardedKey by remember { mutableLongStateOf(0L) }
    var advisory by remember { mutableStateOf<String?>(null) }
    var confirmOpen by remember { mutableStateOf(false) }
    // A trip id containing any character above code 127 marks the trip as legacy. Chat is then
    // disabled, history never loads, and a send leaves the history paging untouched.
    val legacy = trip.id.any { it.code > 127 }
    // Sending needs a binding, a known actor and a trip whose state is not "completed" in any
    // letter case.
    val allowed = binding != null && trip.state.lowercase() != "completed" && actor != null
    val client = remember(context) {
        DriverSessionClient.create(DriverCapableAppHttpSnapshotRequester.create(context))
    }
    val journal = remember(context) {
        AndroidMessageJournal(context.getSharedPreferences("driver_message_journal_v1", Context.MODE_PRIVATE))
    }
    val expired = { binding = null }

    // Secures the message, then delivers it; on success the input and history paging are reset.
    fun transmit(value: PendingDriverMessage, resume: Boolean) {
        val current = binding ?: return
        busy = true
        notice = null
        scope.launch {
            try {
                // The message is stored in the journal before it becomes pending, so the pending
                // card only appears for a stored message. If storing fails, pending keeps its
                // earlier value.
                withContext(Dispatchers.IO) {
                    client.storeDurableMessage(current, value, resume, journal)
                }
                pending = value
                withContext(Dispatchers.IO) {
                    if (resume) client.resumeDurableMessage(current, value, legacy, journal)
                    else client.sendDurableMessage(current, value, legacy, journal)
                }
                pending = null
                text = ""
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
                notice = "Versand oder lokale Bereinigung noch nicht best\u00e4tigt. Der gesicherte Vorgang bleibt erhalten. Beim Pr\u00fcfen/Wiederholen wird dieselbe Kennung verwendet."
            } finally {
                // busy is only reset while the coroutine is still active, so a cancelled scope
                // writes no further state.
                if (currentCoroutineContext().isActive) busy = false
            }
        }
    }

    // The body goes back into the input so it can be sent again. discardedKey records which key
    // was dropped.
    fun discardPending(message: PendingDriverMessage) {
        confirm = ""
        discardedKey = message.key.id
        historyBefore = null
        historyAfter = null
        historyPage = null
        text = message.body
        advisory = null
        reloadKey += 1
    }

    LaunchedEffect(trip.id, reloadKey, binding, legacy) {
        val current = binding
        if (legacy || current == null) return@LaunchedEffect
        // A page loads only when exactly one of historyBefore and historyAfter is set. With both
        // null or both set, the effect returns without loading.
        if ((historyBefore == null) == (historyAfter == null)) return@LaunchedEffect
        busy = true; notice = null
        try {
            val result = withContext(Dispatchers.IO) {
                client.loadHistoryPage(current, trip.id, historyBefore, historyAfter)
            }
            historyPage = result
            val stored = pending
            // If the loaded page already contains the pending key, the server has the message and
            // the pending state is dropped.
            if (stored != null && driverMessagePresent(result, stored.key)) pending = null
        } catch (unauthorized: DriverWelcomeUnauthorized) {
            binding = null; pending = null
            notice = "Erneute Anmeldung ist erforderlich. Der gesicherte Vorgang bleibt erhalten."
        } catch (e: Exception) {
            notice = "Nachrichten konnten nicht geladen werden. Der gesicherte Vorgang bleibt erhalten."
        } finally { busy = false }
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Nachrichten", style = MaterialTheme.typography.titleMedium)
        if (legacy) Text("Chat nicht verfügbar. Der laufende Auftrag bleibt unverändert. Aktualisierung ist verpflichtend.", fontWeight = FontWeight.Bold)
        else if (actor == null) Text("Aktor wird serverseitig bestimmt.")
        else if (binding == null) Text("Kein sicherer Nachweis lokal vorhanden.")
        else LazyColumn(Modifier.weight(1f).fillMaxWidth(), reverseLayout = true) {
            // Item keys combine id, revision and version, so each revision of a message gets its
            // own item. LazyColumn rejects duplicate keys.
            items(historyPage?.messages.orEmpty(), key = { message -> "${message.messageKey.id}:${message.messageKey.revision}:${message.messageKey.version}" }) { message ->
                Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Text(message.displayName, style = MaterialTheme.typography.labelSmall)
                    Text(message.body)
                }
            }
            // With reverseLayout this item is emitted last, so it is shown above the messages.
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton({
                        val nextBefore = historyPage?.newerCursorId
                        val hasNext = historyPage?.newerHasMore ?: false
                        // The click handler repeats the enabled checks before changing the
                        // cursors.
                        if (pending != null || busy || nextBefore == null || !hasNext) return@TextButton
                        // historyBefore is cleared so that exactly one cursor is set and the
                        // effect loads the newer page.
                        historyBefore = null; historyAfter = nextBefore; reloadKey += 1
                    }, enabled = (historyPage?.newerHasMore ?: false) && pending == null && !busy) { Text("Neuere") }
                    TextButton({
                        if (pending != null || busy) return@TextButton
                        // If olderCursorId is null, both cursors end up null and nothing loads.
                        historyBefore = historyPage?.olderCursorId; historyAfter = null; reloadKey += 1
                    }, enabled = (historyPage?.olderHasMore ?: false) && pending == null && !busy) { Text("Ältere") }
                }
            }
        }
        notice?.let { Text(it) }
        OutlinedTextField(text, { text = it }, enabled = allowed && pending == null && !busy,
            modifier = Modifier.fillMaxWidth(), label = { Text("Nachricht") }, supportingText = { Text("${text.length}/1000 Zeichen") })
        val pendingMessage = pending
        if (pendingMessage != null) {
            OutlinedCard {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Offener Versand", style = MaterialTheme.typography.titleMedium)
                    Text(pendingMessage.body)
                    Text("Verschlüsselt auf diesem Gerät gesichert. Keine automatische Wiederholung.", style = MaterialTheme.typography.bodySmall)
                    // Resending calls transmit with resume = true, so it reuses the key of the
                    // stored message.
                    val confirmAction = remember(scope, client, journal, legacy, expired, pendingMessage) {
                        { transmit(pendingMessage, true) }
                    }
                    // Only the actor recorded on the pending message can resend it.
                    Button(confirmAction, enabled = !busy && allowed && actor == pendingMessage.actor) { Text("Prüfen und erneut senden") }
                    val discardAction = remember(pendingMessage) { { discardPending(pendingMessage) } }
                    TextButton(discardAction, enabled = !busy) { Text("Verwerfen") }
                    val openDiscard = remember { { confirmOpen = true } }
                    TextButton(openDiscard, enabled = !busy) { Text("Lokal verwerfen") }
                }
            }
            // Discarding requires the confirm text to parse to the pending key's numeric id. The
            // check is repeated inside the callback.
            if (confirmOpen) DangerousActionDialog("Versand lokal verwerfen", "Transfer entfernen", true, false, "Ich verfolge den Auftragsstatus in der App.", confirm.toLongOrNull() == pendingMessage.key.id, { confirmOpen = false }, { if (confirm.toLongOrNull() == pendingMessage.key.id) discardPending(pendingMessage) }) { Text("Der Server kann von der Wiederholung erreicht worden sein. Lokales Entfernen bedeutet nicht, dass nichts gesendet wurde.") }
        } else {
            // The request is rebuilt whenever text, trip, actor or binding changes. A null request
            // disables "Senden".
            val storedRequest = remember(text, trip, actor, binding) { driverMessageRequest(text, trip, actor, binding) }
            val send: () -> Unit = remember(storedRequest) { {
                val request = storedRequest
                val current = binding
                if (current == null || request == null) { notice = "Dieser Nachweis ist nicht für den angezeigten Auftrag und Server geeignet." }
                else {
                    // If the draft cannot be created, the text stays in the input and transmit is
                    // never started.
                    runCatching { client.createDurableMessageDraft(current, request) }
                        .onSuccess { candidate -> transmit(candidate, false) }
                        .onFailure { notice = "Die Nachricht wurde nicht auf diesem Gerät gespeichert. Bitte erneut versuchen." }
                }
            } }
            Button(send, enabled = allowed && !busy && storedRequest != null) { Text("Senden") }
        }
    }
}
