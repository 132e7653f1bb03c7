/*
 * Shows a driver's leave requests page by page and lets the driver file a new request or re-check
 * and resend one kept in a local journal. All state lives in remembered Compose values. The read
 * effect resolves and caches the API and journal, restores any pending request once, checks it by
 * status lookup only, and then loads a page. transmit writes the journal entry before sending,
 * while checkPending only looks up status. busy marks any running action, disables the buttons and
 * back navigation, and is passed to the read effect's enabled flag.
 */
package de.velrarex.driver

import android.app.DatePickerDialog
import android.content.Context
import android.widget.DatePicker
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
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun DriverLeaveScreen(
    session: DriverSessionClient,
    expired: () -> Unit,
    back: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val formatter = remember { DateTimeFormatter.ofPattern("dd.MM.yyyy") }
    // Keyed by session, so a new session starts with an empty list; the form fields below are not
    // keyed and survive a session change.
    val records = remember(session) { mutableStateOf(emptyList<DriverLeaveRecord>()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val api = remember(session) { mutableStateOf<DriverLeaveApi?>(null) }
    val journal = remember(session) { mutableStateOf<DriverLeaveJournal?>(null) }
    val journalLoaded = remember(session) { mutableStateOf(false) }
    val pending = remember(session) { mutableStateOf<PendingDriverLeave?>(null) }
    // The range starts as today to today, a one-day request.
    val first = remember { mutableStateOf(DriverLeaveProtocol.today()) }
    val last = remember { mutableStateOf(first.value) }
    val note = remember { mutableStateOf("") }
    val status = remember { mutableStateOf<String?>(null) }
    // null means there is no further page, which hides the "Weiter" button.
    val nextOffset = remember { mutableStateOf<Int?>(null) }
    // Offset of the page being shown; 0 is the first page, and anything above 0 shows a button
    // back to it.
    val loadedOffset = remember { mutableIntStateOf(0) }
    val available = remember { mutableStateOf(false) }
    // A counter with no meaning of its own; incrementing it changes a key of the read effect to
    // request a reload.
    val refresh = remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    // Separate from confirmed: a resend of the pending request needs its own tick, which transmit
    // clears afterwards.
    val retryConfirmed = remember { mutableStateOf(false) }
    val confirmed = remember { mutableStateOf(false) }

    fun showStored(record: DriverLeaveRecord) {
        // Drops any row with the same id, then sorts by first day, newest first. Example: rows
        // starting 01.07 and 10.06 plus a new 20.06 give 01.07, 20.06, 10.06.
        records.value = (listOf(record) + records.value.filter { it.id != record.id }).sortedByDescending { it.first }
        status.value = "Antrag gespeichert · ${record.label}"
        // Clearing pending switches the screen back to the new-request form; the dates stay as
        // they were.
        pending.value = null
        confirmed.value = false
        retryConfirmed.value = false
        note.value = ""
    }

    // Sends or looks up the request; the local journal entry is only completed once the server returns a record.
    suspend fun adoptReceipt(source: DriverLeaveApi, store: DriverLeaveJournal, command: PendingDriverLeave, resend: Boolean) {
        // A non-null record means the server knows the request, so only then is the journal entry
        // completed, in the same IO block.
        val item = withContext(Dispatchers.IO) {
            val record = if (resend) source.send(command) else source.status(command)
            if (record != null) store.complete(command)
            record
        }
        if (item != null) {
            showStored(item)
            // Jumps back to the first page so the stored request is likely to be visible.
            loadedOffset.intValue = 0
        } else {
            // On null the pending command and its journal entry stay as they are, so the same id
            // can be checked or resent later.
            status.value = "Der Ausgang ist noch offen. Es wurde kein neuer Antrag erstellt. Du kannst denselben Antrag unverändert erneut übertragen."
        }
    }

    DriverAutoReadEffect(loadedOffset.intValue, refresh.intValue, enabled = !busy.value) {
        // The progress bar only shows when no rows are listed, so a refresh keeps the current list
        // without it.
        loading.value = records.value.isEmpty()
        error.value = null
        try {
            // Loaded on the first pass and cached; later passes reuse it.
            val activeApi = api.value ?: withContext(Dispatchers.IO) { loadDriverLeaveApi(session) }.also { api.value = it }
            withContext(Dispatchers.IO) { announceCapabilities(activeApi) }
            // Built with the application context and the API's actor, then cached like the API.
            val activeJournal = journal.value ?: DriverLeaveJournal(context.applicationContext, activeApi.actor).also { journal.value = it }
            // The journal is read once per session, so a restored request is not reapplied on
            // every reload.
            if (!journalLoaded.value) {
                val old = withContext(Dispatchers.IO) { readStoredDriverLeave(activeJournal) }
                pending.value = old
                journalLoaded.value = true
                if (old != null) {
                    // Restores the form from the stored command so the pending section shows the
                    // dates and note that were actually recorded.
                    first.value = old.first
                    last.value = old.last
                    note.value = old.note
                    status.value = "Ein früherer Antrag wird geprüft. Es wird nicht automatisch erneut gesendet."
                }
            }
            // Passes resend=false, so a reload only looks up the status and never sends again on
            // its own.
            pending.value?.let { adoptReceipt(activeApi, activeJournal, it, false) }
            val result = withContext(Dispatchers.IO) { loadDriverLeavePage(activeApi, loadedOffset) }
            records.value = result.rows
            nextOffset.value = result.next
            available.value = true
        } catch (caught: CancellationException) {
            throw caught
        } catch (unauthorized: DriverWelcomeUnauthorized) {
            // Clears the list and hands control to the expired callback.
            available.value = false
            records.value = emptyList()
            expired()
        } catch (failure: Exception) {
            // available=false disables the form and the resend checkbox; the pending command and
            // journal are left untouched.
            available.value = false
            records.value = emptyList()
            nextOffset.value = null
            error.value = "Urlaubsstand derzeit nicht bestätigt. Dein vorgemerkter Antrag bleibt geschützt; die App sendet ihn nicht automatisch erneut."
        } finally {
            loading.value = false
        }
    }

    fun transmit() {
        if (busy.value || !available.value) return
        val source = api.value ?: return
        val store = journal.value ?: return
        val old = pending.value
        // A new request needs the tick, a start from today on, and last not before first. The gap
        // may be at most 365 days, which is 366 calendar days inclusive. Example: 01.01 to 01.01
        // of the following year spans 365 days, which passes if no leap day falls in that span.
        if (old == null && !(confirmed.value && first.value >= DriverLeaveProtocol.today() && last.value >= first.value && ChronoUnit.DAYS.between(first.value, last.value) <= 365)) return
        // A resend needs its own tick.
        if (old != null && !retryConfirmed.value) return
        // A resend reuses the stored command unchanged, including its id; only a new request gets
        // a fresh random UUID and is validated.
        val command = old ?: try {
            PendingDriverLeave(source.actor, UUID.randomUUID().toString(), first.value, last.value, note.value).also { it.validate() }
        } catch (invalid: IllegalArgumentException) {
            error.value = "Bitte Zeitraum und Hinweis prüfen. Der Zeitraum muss zwischen 2000 und 2100 liegen und darf höchstens 366 Tage umfassen."
            return
        }
        // Set before launching, so a second tap returns at the busy guard above.
        busy.value = true; error.value = null
        scope.launch {
            try {
                if (old == null) {
                    // The journal entry is written before any network call. pending is set only
                    // after the write succeeds, which lets the error handler tell a local failure
                    // from a transmission failure.
                    withContext(Dispatchers.IO) { beginDriverLeave(store, command) }
                    pending.value = command
                }
                status.value = "Dein Antrag wird übertragen …"
                // resend=true sends the command; the server record, if any, is then adopted.
                adoptReceipt(source, store, command, true)
                // Reloads the list after a confirmed or still-open send.
                refresh.intValue++
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (unauthorized: DriverWelcomeUnauthorized) {
                available.value = false
                records.value = emptyList()
                expired()
            } catch (failure: Exception) {
                status.value = null
                // pending still null means the journal write failed and nothing was sent.
                error.value = if (pending.value == null) "Antrag konnte lokal nicht geschützt vorgemerkt werden. Nichts übertragen." else "Übertragung nicht bestätigt. Zuerst denselben Vorgang prüfen; keinen neuen Antrag absenden."
            } finally {
                busy.value = false
                // Cleared in every outcome, so each resend needs a fresh tick.
                retryConfirmed.value = false
            }
        }
    }

    // Looks up status only and never sends. It does not require available, so it can run after a
    // failed load as long as the API and journal are cached.
    fun checkPending() {
        val source = api.value ?: return
        val store = journal.value ?: return
        val command = pending.value
        if (command == null || busy.value) return
        busy.value = true
        scope.launch {
            try {
                adoptReceipt(source, store, command, false)
                refresh.intValue++
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (unauthorized: DriverWelcomeUnauthorized) {
                available.value = false
                records.value = emptyList()
                expired()
            } catch (failure: Exception) {
                error.value = "Vorgang derzeit nicht bestätigt. Der ursprüngliche Antrag bleibt erhalten."
            } finally {
                busy.value = false
            }
        }
    }

    // Inclusive count. Example: 03.06 to 05.06 gives between = 2, plus 1 = 3. A last day before
    // the first yields zero or less.
    val totalDays = ChronoUnit.DAYS.between(first.value, last.value) + 1
    // Adds the year bounds and the note check to the rules transmit tests; it drives the submit
    // button and the hint text.
    val valid = first.value.year in 2000..2100 &&
        last.value.year in 2000..2100 &&
        first.value >= DriverLeaveProtocol.today() &&
        totalDays in 1..366 &&
        DriverLeaveProtocol.validNote(note.value)
    // Back is ignored while busy, so the screen cannot be left mid-send.
    BackHandler { if (!busy.value) back() }

    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Mein Urlaub", Modifier.driverHeading(), style = MaterialTheme.typography.headlineMedium)
        Text("Urlaub beantragen und den Bearbeitungsstand sehen. Erst genehmigter Urlaub sperrt deine Verfügbarkeit. Deine Anmeldung bleibt davon unabhängig.")
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        error.value?.let { Text(it, Modifier.driverStatus(), color = MaterialTheme.colorScheme.error) }
        status.value?.let { Text(it, Modifier.driverStatus()) }

        if (pending.value != null) {
            Text("Vorgemerkter Antrag", style = MaterialTheme.typography.titleMedium)
            Text("${first.value.format(formatter)} bis einschließlich ${last.value.format(formatter)}")
            if (note.value.isNotBlank()) Text(note.value)
            // Enabled without available, so a pending request can still be checked after the list
            // failed to load.
            OutlinedButton(
                onClick = { checkPending() },
                Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) { Text("Status jetzt sicher prüfen") }
            Row {
                Checkbox(retryConfirmed.value, { retryConfirmed.value = it }, enabled = !busy.value && available.value)
                Text("Denselben vorgemerkten Antrag unverändert erneut übertragen.", Modifier.weight(1f))
            }
            Button({ transmit() }, Modifier.fillMaxWidth(), enabled = available.value && retryConfirmed.value && !busy.value) { Text("Erneut übertragen") }
        } else {
            Text("Neuer Antrag", style = MaterialTheme.typography.titleMedium)
            // A first day after the current last day pulls the last day along. Every edit clears
            // confirmed, so a changed range must be confirmed again.
            OutlinedButton({ picker(context, first.value) { picked -> first.value = picked; if (last.value.isBefore(picked)) last.value = picked; confirmed.value = false } }, Modifier.fillMaxWidth(), enabled = available.value && !busy.value) { Text("Erster Urlaubstag · ${first.value.format(formatter)}") }
            OutlinedButton({ picker(context, last.value) { picked -> last.value = picked; confirmed.value = false } }, Modifier.fillMaxWidth(), enabled = available.value && !busy.value) { Text("Letzter Urlaubstag · ${last.value.format(formatter)}") }
            // Each keystroke is passed through boundNote before it is stored; the counter shows
            // noteLength against 500.
            OutlinedTextField(note.value, { note.value = DriverLeaveProtocol.boundNote(it); confirmed.value = false }, Modifier.fillMaxWidth(), enabled = available.value && !busy.value, label = { Text("Hinweis (optional)") }, supportingText = { Text("${DriverLeaveProtocol.noteLength(note.value)}/500 Zeichen") })
            // totalDays is a Long, hence the comparison with 1L for the singular.
            Text(if (valid) "$totalDays Kalendertag${if (totalDays == 1L) "" else "e"}, letzter Tag eingeschlossen · Europe/Berlin" else "Bitte einen Zeitraum ab heute mit höchstens 366 Kalendertagen wählen.")
            Row {
                Checkbox(confirmed.value, { confirmed.value = it }, enabled = available.value && !busy.value)
                Text("Diesen Urlaubszeitraum zur Prüfung an die Disposition senden.", Modifier.weight(1f))
            }
            Button({ transmit() }, Modifier.fillMaxWidth(), enabled = available.value && valid && confirmed.value && !busy.value) { Text(if (busy.value) "Wird gesendet …" else "Urlaub beantragen") }
        }

        HorizontalDivider()
        Text("Meine Anträge", style = MaterialTheme.typography.titleLarge)
        // Shown only after a successful, finished load, so an error or the initial fetch does not
        // show an empty-list message.
        if (records.value.isEmpty() && available.value && !loading.value) Text("Keine eigenen Anträge auf dieser Seite.")
        records.value.forEach { record ->
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(record.label, style = MaterialTheme.typography.titleMedium)
                    Text("${record.first.format(formatter)} bis einschließlich ${record.last.format(formatter)}")
                    if (record.note.isNotBlank()) Text(record.note)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Clearing the rows makes the progress bar show while the first page reloads.
            if (loadedOffset.intValue > 0) TextButton({ loadedOffset.intValue = 0; records.value = emptyList() }, enabled = !busy.value) { Text("Zurück") }
            nextOffset.value?.let { offset -> TextButton({ loadedOffset.intValue = offset; records.value = emptyList() }, enabled = !busy.value) { Text("Weiter") } }
            TextButton({ refresh.intValue += 1 }, enabled = !busy.value) { Text("Aktualisieren") }
            // Same label as the page button above, but this one leaves the screen through the back
            // callback.
            TextButton(back, enabled = !busy.value) { Text("Zurück") }
        }
    }
}

private fun picker(context: Context, current: LocalDate, done: (LocalDate) -> Unit) {
    // DatePickerDialog counts months from 0 and LocalDate from 1, hence the -1 going in and +1
    // coming out. Example: June is 6 in LocalDate and 5 in the dialog.
    DatePickerDialog(context, { _: DatePicker, year: Int, month: Int, day: Int -> done(LocalDate.of(year, month + 1, day)) }, current.year, current.monthValue - 1, current.dayOfMonth).show()
}
