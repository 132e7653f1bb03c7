/*
 * Shows a tile button that opens a dialog for reporting a bug or suggesting an improvement, and
 * sends the report through a submit function supplied by the caller. FeedbackKachel holds only the
 * open flag and gives FeedbackDialog a close callback that clears it, so closing removes the
 * dialog from composition and discards the entered text. The dialog keeps its form fields and a
 * sending flag in remembered state, runs submit on the IO dispatcher, and writes the outcome into
 * a status line. While sending is true, the text fields, both buttons and outside dismissal are
 * disabled.
 */
package de.velrarex.driver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun FeedbackKachel(
    submit: (Boolean, String, String) -> FeedbackApiClient.Result
) {
    var show by remember { mutableStateOf(false) }
    Button(
        onClick = { show = true },
        modifier = Modifier.fillMaxWidth().heightIn(min = 128.dp)
    ) { Text("Fehler\nmelden", maxLines = 2) }

    // The lambda that clears show is the dialog's only way to close, used by both Abbrechen and
    // outside dismissal.
    if (show) FeedbackDialog({ show = false }, submit)
}

@Composable
fun FeedbackDialog(
    close: () -> Unit,
    submit: (Boolean, String, String) -> FeedbackApiClient.Result
) {
    val scope = rememberCoroutineScope()
    var sending by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf("Noch nicht gesendet.") }
    var title by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    var idea by remember { mutableStateOf(false) }

    // Lengths are checked after trimming, while the fields cap the raw input at 120 and 4000
    // characters. For example, a title of "  ab  " has six characters but trims to two, so Senden
    // stays disabled. Valid is also false while sending, which blocks a second submit before the
    // first one returns.
    val valid = !sending && title.trim().length in 3..120 && text.trim().length in 10..4000

    AlertDialog(
        onDismissRequest = { if (!sending) close() },
        title = {
            Text("Fehler oder Vorschlag melden", style = MaterialTheme.typography.headlineSmall)
        },
        text = {
            Column(
                modifier = Modifier.imePadding().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                DriverCheckbox("Verbesserungsvorschlag", idea, !sending) { idea = it }
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it.take(120) },
                    label = { Text("Betreff") },
                    singleLine = true,
                    enabled = !sending,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        imeAction = ImeAction.Next
                    )
                )
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it.take(4000) },
                    label = { Text("Beschreibung") },
                    minLines = 3,
                    maxLines = 8,
                    enabled = !sending,
                    modifier = Modifier.fillMaxWidth()
                )
                // The status line starts as the not-yet-sent text and changes only when a send
                // finishes.
                Text(result, Modifier.driverStatus())
            }
        },
        confirmButton = {
            TextButton(
                enabled = valid,
                onClick = {
                    sending = true
                    val sentIdea = idea
                    val sentTitle = title.trim()
                    val sentText = text.trim()
                    scope.launch {
                        // The flag and trimmed texts were copied before launching, and the
                        // blocking submit runs here on the IO dispatcher instead of the main
                        // thread.
                        val sendResult = withContext(Dispatchers.IO) {
                            try { submit(sentIdea, sentTitle, sentText) } catch (error: Exception) {
                                // Cancellation is rethrown. If the dialog leaves composition, the
                                // remembered scope is cancelled and the coroutine stops without
                                // reporting a failure. Any other exception becomes null.
                                if (error is CancellationException) throw error
                                null
                            }
                        }
                        sending = false
                        // Both a null from a caught exception and a result with saved false
                        // produce the failure text. The dialog is not closed here, so the
                        // reference stays visible until the user dismisses it.
                        result = if (sendResult?.saved == true) "Gespeichert. Vorgang: ${sendResult.reference}"
                        else "Nicht gesendet. Bitte Verbindung und Berechtigung prüfen."
                    }
                }
            ) { Text(if (sending) "Wird gesendet…" else "Senden") }
        },
        dismissButton = {
            TextButton(enabled = !sending, onClick = close) { Text("Abbrechen") }
        }
    )
}
