/*
 * Shows a settings card for background operation that combines the tracking runtime's state with
 * notification, sound and battery-optimization status read from Android. The status is read once
 * when the effect starts and again on every resume, so changes made in system settings appear when
 * the user comes back. A failed read is stored as null and shown as a fallback message. The two
 * buttons send intents to system settings and record whether launching them failed.
 */
package de.velrarex.driver

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun DriverBackgroundStatusCard() {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current
    // Null means the last read threw; the card then shows the fallback text instead of the three
    // status lines.
    var deliveryStatus by remember { mutableStateOf<DeliveryStatus?>(null) }
    // Set only by openSettings: true after a failed launch, reset to false by the next successful
    // one.
    var settingsUnavailable by remember { mutableStateOf(false) }

    // Re-read the status whenever the screen resumes, e.g. after returning from system settings.
    DisposableEffect(lifecycle, context) {
        // The observer writes into the remembered state, so a changed status recomposes the card.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                deliveryStatus = try {
                    readDeliveryStatus(context)
                } catch (_: Exception) {
                    null
                }
            }
        }
        lifecycle.lifecycle.addObserver(observer)
        // Reads immediately so the card has a status on first composition; any exception becomes
        // null.
        deliveryStatus = try {
            readDeliveryStatus(context)
        } catch (_: Exception) {
            null
        }
        // Runs when the composable leaves or the lifecycle or context keys change, so an old
        // observer stops writing state.
        onDispose { lifecycle.lifecycle.removeObserver(observer) }
    }

    // Any launch exception, such as no activity handling the intent, sets the flag that shows the
    // manual hint below.
    fun openSettings(intent: Intent) {
        try {
            context.startActivity(intent)
            settingsUnavailable = false
        } catch (_: Exception) {
            settingsUnavailable = true
        }
    }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                "Betrieb im Hintergrund",
                Modifier.driverHeading(),
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                if (DriverTrackingRuntime.active) {
                    "Standortdienst läuft. Die tatsächliche Übertragung hängt von Tourfreigabe, GPS und Serververbindung ab."
                } else {
                    "Standortdienst ist aus. Für eine aktive Tour die Standortfreigabe bewusst starten."
                },
            )
            Text(DriverTrackingRuntime.message, style = MaterialTheme.typography.bodySmall)
            // Copied into a local because a delegated var cannot be smart-cast after the null
            // check.
            val status = deliveryStatus
            if (status == null) {
                Text("Android-Zustellstatus konnte nicht gelesen werden. Bitte die App-Einstellungen prüfen.")
            } else {
                Text(status.notifications)
                Text(status.sound, style = MaterialTheme.typography.bodySmall)
                Text(status.battery, style = MaterialTheme.typography.bodySmall)
            }
            Text(
                "Ohne aktive Standortfreigabe ist die Hintergrundzustellung noch nicht eingerichtet. Ausschalten, erzwungenes Beenden und fehlende Verbindung verhindern Zustellung.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Opens the app's notification settings, identified by the package-name extra.
            OutlinedButton(
                onClick = {
                    openSettings(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                    )
                },
            ) { Text("Benachrichtigungen & Ton öffnen") }
            // Falls back to the general app-details page, addressed by a package: URI.
            OutlinedButton(
                onClick = {
                    openSettings(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:${context.packageName}"),
                        ),
                    )
                },
            ) { Text("App-Einstellungen öffnen") }
            if (settingsUnavailable) {
                Text("Einstellungen konnten nicht geöffnet werden. In Android unter Apps → Beispiel Logistik App nachsehen.")
            }
        }
    }
}

/**
 * Throws if a system service is missing (the !! assertions); the caller turns that into a null
 * status.
 */
private fun readDeliveryStatus(context: Context): DeliveryStatus {
    val manager = context.getSystemService(NotificationManager::class.java)!!
    // Below API 33 (TIRAMISU) there is no runtime notification permission, so posting counts as
    // allowed.
    val postingAllowed =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    // A missing channel is not treated as blocked, because it may simply not have been created
    // yet.
    val channel = manager.getNotificationChannel("driver_notices_v1")
    // For example, with the permission granted and app notifications on, a channel at
    // IMPORTANCE_NONE still makes enabled false.
    val enabled =
        postingAllowed &&
            manager.areNotificationsEnabled() &&
            (channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE)
    val notifications =
        if (enabled) "Android erlaubt Benachrichtigungen."
        else "Android blockiert Benachrichtigungen. Bitte die App- oder Kanaleinstellungen prüfen."
    // Checked in order: blocked, then no channel, then audible. A channel at IMPORTANCE_LOW with a
    // sound set is still reported as silent.
    val sound =
        if (!enabled) "Ton derzeit nicht verfügbar."
        else if (channel == null) {
            "Hinweiskanal noch nicht angelegt. Tonfreigabe nach dem ersten Hinweis prüfen."
        } else if (
            channel.importance >= NotificationManager.IMPORTANCE_DEFAULT &&
            channel.sound != null
        ) {
            "Hinweiskanal mit Ton eingerichtet. Lautstärke und Nicht-stören können ihn weiterhin unterdrücken."
        } else {
            "Der Hinweiskanal ist stumm. Ton kann in Android freigegeben werden."
        }
    val powerManager = context.getSystemService(PowerManager::class.java)!!
    // True means the app is exempt from Android's battery optimization for its package.
    val ignoringBattery =
        powerManager.isIgnoringBatteryOptimizations(context.packageName)
    val battery =
        if (ignoringBattery) {
            "Keine Android-Akkuoptimierung für diese App gemeldet. Eine dauerhafte Zustellung ist damit nicht garantiert."
        } else {
            "Android-Akkuoptimierung ist aktiv. Hersteller-Energiesparen kann den Hintergrundbetrieb zusätzlich begrenzen."
        }
    return DeliveryStatus(notifications, sound, battery)
}

/**
 * Holds only the display strings for the three status lines, not the raw flags.
 */
private class DeliveryStatus(val notifications: String, val sound: String, val battery: String)
