/*
 * Shows a card that announces pending tour offers and, when a sound warning is given, a button for
 * enabling Android notifications. The caller passes the offer count, with null meaning the count
 * is not known yet, plus two callbacks that the card only invokes and does not otherwise use. The
 * only local state is a denied flag, which the permission launcher's result sets and the
 * notification button reads to decide between requesting permission and opening sound settings.
 */
package de.velrarex.driver

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun DriverOfferAnnouncement(
    count: Int?,
    soundWarning: String?,
    openOffers: () -> Unit,
    openSoundSettings: () -> Unit,
) {
    val context = LocalContext.current
    // This flag uses remember rather than rememberSaveable, so it resets when the composition is
    // recreated and the permission request can then be offered again.
    var postNotificationsDenied by remember { mutableStateOf(false) }
    // A refusal sets the flag to true, so the next tap skips the request and calls
    // openSoundSettings instead.
    val requestPostNotifications = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> postNotificationsDenied = !granted }
    // The title depends only on count, for example 3 gives "3 NEUE TOURANGEBOTE" and null gives
    // the checking message.
    val title = when {
        count == null -> "Tourangebote werden geprüft"
        count == 0 -> "Keine neuen Tourangebote"
        count == 1 -> "NEUES TOURANGEBOT"
        else -> "$count NEUE TOURANGEBOTE"
    }
    // A null count is treated like zero, and this flag picks the card colour, the title style and
    // whether the open button is shown.
    val hasOffers = count?.let { it > 0 } ?: false
    // The polite live region lets accessibility services announce the new title when the count
    // changes, without interrupting other speech.
    Card(
        colors = CardDefaults.cardColors(
            containerColor = if (hasOffers) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surfaceVariant
            },
        ),
        modifier = Modifier
            .fillMaxWidth()
            .semantics { liveRegion = LiveRegionMode.Polite },
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = title,
                style = if (hasOffers) {
                    MaterialTheme.typography.titleLarge
                } else {
                    MaterialTheme.typography.titleMedium
                },
                fontWeight = FontWeight.Bold,
            )
            if (hasOffers) {
                // Here count is known to be above zero, so the template never prints null.
                Text(
                    if (count == 1) "Ein neuer Auftrag wartet auf deine Antwort." else "$count neue Aufträge warten auf deine Antwort.",
                )
                Button(
                    onClick = openOffers,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp),
                ) {
                    Text(
                        if (count == 1) {
                            "Angebot öffnen und annehmen"
                        } else {
                            "Angebote öffnen und annehmen"
                        },
                    )
                }
            }
            // The warning block is independent of hasOffers and appears whenever a warning string
            // is passed.
            soundWarning?.let { warning ->
                Text(
                    warning,
                    color = MaterialTheme.colorScheme.error,
                )
                OutlinedButton(
                    onClick = {
                        // Ask for the notification permission first unless it was already denied.
                        if (
                            !postNotificationsDenied &&
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                                PackageManager.PERMISSION_GRANTED
                        ) {
                            // A grant does not open settings by itself, so on the next tap the
                            // permission check passes and the else branch calls openSoundSettings.
                            requestPostNotifications.launch(
                                Manifest.permission.POST_NOTIFICATIONS,
                            )
                        } else {
                            // This branch is also taken below Android 13, where POST_NOTIFICATIONS
                            // is not a runtime permission.
                            openSoundSettings()
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                ) {
                    // The label stays the same whichever branch the tap takes.
                    Text("Android-Benachrichtigungen freigeben")
                }
            }
        }
    }
}
