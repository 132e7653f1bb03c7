/*
 * Renders the driver's settings screen in German as a Compose composable, with cards for vehicle
 * data, location sharing and operational alerts. One remembered flag decides whether the whole
 * screen is replaced by the step-by-step permission setup or shows the scrolling settings column.
 * Navigation is left to the caller's callbacks, and the alerts switch reads and writes its state
 * only through DriverAlertControls.
 */
package de.velrarex.driver

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The caller owns navigation through openVehicles, openTracking and back, and supplies the alert
 * switch's current value, its change handler and a status line through alerts.
 */
@Composable
fun DriverSettingsScreen(
    alerts: DriverAlertControls,
    openVehicles: () -> Unit,
    openTracking: () -> Unit,
    back: () -> Unit,
) {
    // remember keeps the flag across recompositions but not after this composable leaves the
    // composition, so a fresh entry starts on the settings view.
    var showPermissionSetup by remember { mutableStateOf(false) }
    if (showPermissionSetup) {
        DriverPermissionSetup { showPermissionSetup = false }
        // Returning early skips the BackHandler and the settings layout, so while setup is shown,
        // system back is not routed to this screen's back callback; the setup lambda clears the
        // flag to return here.
        return
    }
    // System back and the "Zurück" button both call the same back callback.
    BackHandler(onBack = back)
    // verticalScroll is applied before padding, so the padding scrolls with the content instead of
    // staying fixed at the edges.
    Column(
        Modifier.fillMaxSize().driverBackdrop().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Text("Einstellungen", Modifier.driverHeading(), style = MaterialTheme.typography.headlineMedium)
        OutlinedButton(onClick = back) { Text("Zurück") }
        // Setting the flag recomposes this function into the early-return branch above.
        OutlinedButton(onClick = { showPermissionSetup = true }) { Text("Berechtigungen Schritt für Schritt") }
        DriverBackgroundStatusCard()
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Mein Fahrzeug", Modifier.driverHeading(), style = MaterialTheme.typography.titleLarge)
                Text("Kennzeichen, Fahrzeugklasse, Anhängerkupplung und Hebebühne prüfen. Änderungen müssen von der Disposition freigegeben werden.")
                Button(onClick = openVehicles) { Text("Fahrzeug prüfen und ändern") }
                Text(
                    "Unter Fahrzeugangaben kannst du verfügbare Maßangaben und neue Fahrzeugmeldungen zur Prüfung einreichen. Falls die Maß-Erfassung noch nicht angeboten wird, bitte die Disposition kontaktieren.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Standortfreigabe", Modifier.driverHeading(), style = MaterialTheme.typography.titleLarge)
                Text("Standortübermittlung für die aktive Tour bewusst starten oder beenden.")
                OutlinedButton(onClick = openTracking) { Text("Standortfreigabe verwalten") }
            }
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Hinweise", Modifier.driverHeading(), style = MaterialTheme.typography.titleLarge)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text("Betriebshinweise", Modifier.weight(1f).padding(end = 12.dp))
                    // The switch is controlled: it shows alerts.enabled and passes each requested
                    // Boolean to alerts.toggle, so it visibly flips only once the caller updates
                    // enabled.
                    Switch(
                        checked = alerts.enabled,
                        onCheckedChange = alerts.toggle,
                        modifier = Modifier.semantics {
                            // The visible label is a separate Text, so this description gives
                            // screen readers a name for the switch itself.
                            contentDescription = "Betriebshinweise freigeben"
                        },
                    )
                }
                // The caller's status string is shown unchanged beneath the switch.
                Text(alerts.status, style = MaterialTheme.typography.bodySmall)
                Text(
                    "Während einer aktiven Standortfreigabe werden Hinweise auch im Hintergrund abgerufen. Ohne diesen Dienst ist eine sofortige Hintergrundzustellung noch nicht zugesichert.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
