/*
 * Shows the driver's open notices and lets the driver confirm one as read after a dialog. Reads go
 * through DriverAutoReadEffect, keyed by revision. Each read runs on IO and checks the captured
 * owner and generation before it fetches and again before it stores the inbox. acknowledge sends
 * the confirmation, then bumps revision so the list is read again. A confirmation whose outcome is
 * unknown locks that notice's key in uncertain. Only the explicit server-state check followed by a
 * successful read lifts that lock.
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
fun DriverNoticesScreen(session: DriverSessionClient, expired: () -> Unit, back: () -> Unit) {
    // Captured once per session object, together with the generation below. Every request and
    // every result is checked against them with requireOwner, so after clear() bumps the
    // generation, later work throws DriverWelcomeUnauthorized and the screen expires.
    val owner = remember(session) { session.verifiedActor() }
    val ownerGeneration = remember(session) { session.deviceGeneration() }
    var inbox by remember { mutableStateOf<DriverNoticeInbox?>(null) }
    var busy by remember { mutableStateOf(false) }
    var uncertain by remember { mutableStateOf<String?>(null) }
    var allowRetry by remember { mutableStateOf(false) }
    var readError by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirm by remember { mutableStateOf<DriverNotice?>(null) }
    // Incremented to ask for another read: after a confirmation, from the retry button or from the
    // server-state button. It is the first argument of DriverAutoReadEffect.
    var revision by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    fun expireNotices() {
        inbox = null; confirm = null; uncertain = null; expired()
    }
    fun acknowledge(notice: DriverNotice) {
        // The key is id:revision, so the lock covers only one revision. With uncertain "n1:2",
        // notice n1 at revision 3 has key "n1:3" and can be confirmed.
        if (busy || uncertain == notice.key) return
        // As with offers, the notice stays locked until a confirmed read after a retry request.
        confirm = null; error = null; busy = true; allowRetry = false; uncertain = notice.key
        scope.launch {
            try {
                withContext(Dispatchers.IO) { session.confirmNotice(notice, session.requireOwner(owner, ownerGeneration), ownerGeneration) }
                // Checked again after the call, so a success that arrives for a changed session is
                // not applied and the screen expires instead.
                session.requireOwner(owner, ownerGeneration)
                uncertain = null; revision += 1
            } catch (error: CancellationException) {
                throw error
            } catch (unauthorized: DriverWelcomeUnauthorized) {
                expireNotices()
            } catch (failure: Exception) {
                error = "Bestätigung nicht bestätigt. Vor einer erneuten Bestätigung den Serverstand prüfen."
            } finally {
                // Cancelled work no longer resets busy.
                if (currentCoroutineContext().isActive) busy = false
            }
        }
    }
    // System back is ignored while a confirmation is in flight, matching the disabled Zurück
    // button.
    BackHandler { if (!busy) back() }
    // No reads while a confirmation is in flight or the dialog is open, so the list cannot change
    // under the dialog.
    DriverAutoReadEffect(revision, enabled = !busy && confirm == null) {
        try {
            val fresh = withContext(Dispatchers.IO) { session.requireOwner(owner, ownerGeneration); session.fetchNotices() }
            // Data read for an old session is never shown.
            session.requireOwner(owner, ownerGeneration)
            inbox = fresh; readError = null
            // An ordinary read after a failed confirmation keeps the lock; only one requested
            // through the server-state button clears uncertain, allowRetry and error.
            if (allowRetry) { uncertain = null; allowRetry = false; error = null }
        } catch (error: CancellationException) { throw error } catch (unauthorized: DriverWelcomeUnauthorized) { expireNotices() } catch (failure: Exception) { readError = "Hinweise derzeit nicht bestätigt. Bestätigungen sind bis zum bestätigten Abruf gesperrt." }
    }
    Column(
        Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Wichtige Hinweise", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.driverHeading())
        // The bar also shows before the first read ends, while there is neither an inbox nor a
        // read error.
        if (busy || inbox == null && readError == null) LinearProgressIndicator(Modifier.fillMaxWidth())
        readError?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.driverStatus()) }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.driverStatus()) }
        inbox?.let { current ->
            if (current.partial) Text("Ein Teil der Hinweise ist derzeit nicht bestätigt.", color = MaterialTheme.colorScheme.error)
            if (current.notices.isEmpty()) Text("Der Server meldet keine offenen Hinweise.")
            current.notices.forEach { notice ->
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        Text(notice.title, style = MaterialTheme.typography.titleMedium)
                        Text(notice.text)
                        notice.due?.let { Text("Frist: ${transportTime(it)}", style = MaterialTheme.typography.bodySmall) }
                        // The button only opens the dialog. It stays disabled while busy, while
                        // the last read failed, and for the locked key.
                        Button({ confirm = notice }, Modifier.fillMaxWidth().heightIn(min = 56.dp),
                            enabled = !busy && readError == null && uncertain != notice.key) { Text("Gelesen bestätigen") }
                    }
                }
            }
        }
        // readError is cleared only by a successful read, so confirmations stay disabled until
        // then.
        if (readError != null) TextButton({ revision += 1 }, enabled = !busy) { Text("Verbindung erneut prüfen") }
        // This does not send again; the next confirmed read lifts the lock.
        if (uncertain != null) TextButton({ allowRetry = true; revision += 1 }, enabled = !busy) { Text("Serverstand vor erneutem Bestätigen prüfen") }
        TextButton({ back() }, enabled = !busy) { Text("Zurück") }
    }
    // Dismissing or cancelling clears confirm, which enables reads again.
    confirm?.let { notice ->
        AlertDialog({ confirm = null },
            confirmButton = { TextButton({ acknowledge(notice) }) { Text("Bestätigen") } },
            dismissButton = { TextButton({ confirm = null }) { Text("Abbrechen") } },
            title = { Text("Hinweis bestätigen?") }, text = { Text("Ich habe diesen Hinweis gelesen. Die Bestätigung ändert keine Freigabe.") })
    }
}
