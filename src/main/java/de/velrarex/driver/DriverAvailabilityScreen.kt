/*
 * `DriverLocationScreen` only forwards to `DriverTrackingScreen`. `DriverAvailabilityPanel` reads
 * all of its state from `DriverAvailabilityRuntime`. While there is no binding, it offers the
 * start button and, if needed, a status check. A stop button appears while a binding or a known
 * server lease exists.
 */
package de.velrarex.driver

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

@Composable
fun DriverLocationScreen(session: DriverSessionClient, expired: () -> Unit, back: () -> Unit) =
    DriverTrackingScreen(session, expired, back)

/**
 * Availability (Bereitschaft) only after the driver's explicit choice; the dispatch location is a
 * separate consent and needs the Android location permission.
 */
@Composable
internal fun DriverAvailabilityPanel(session: DriverSessionClient, hasLocation: Boolean) {
    val context = LocalContext.current.applicationContext
    // The location choice starts off each time the panel enters composition.
    var shareLocation by remember { mutableStateOf(false) }
    Text("Bereitschaft für Aufträge", style = MaterialTheme.typography.titleMedium)
    Text(DriverAvailabilityRuntime.message, Modifier.driverStatus())
    if (DriverAvailabilityRuntime.binding == null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Without permission the box shows unchecked and is disabled, and a stored true is
            // never sent because the start call also requires `hasLocation`.
            Checkbox(shareLocation && hasLocation, { shareLocation = it }, enabled = hasLocation)
            Text("Standort für die Disposition teilen")
        }
        // Ready consent is passed as true because pressing this button is the explicit choice.
        // Starting is blocked in the background, for review sessions, while busy, and while a
        // reconcile is pending.
        Button(
            { DriverAvailabilityRuntime.start(context, session, true, shareLocation && hasLocation) },
            enabled = DriverAppVisibility.foreground && !session.isGooglePlayReview &&
                !DriverAvailabilityRuntime.busy && !DriverAvailabilityRuntime.needsReconcile,
        ) { Text("Für Aufträge bereit melden") }
        // Since a pending reconcile disables start, the driver must check the status here before
        // starting again.
        if (DriverAvailabilityRuntime.needsReconcile) {
            OutlinedButton({ DriverAvailabilityRuntime.reconcile(session) }, enabled = !DriverAvailabilityRuntime.busy) {
                Text("Bereitschaftsstatus prüfen")
            }
        }
    }
    // Stop is offered even with no local binding when the server is known to hold a lease, and it
    // is not disabled while busy.
    if (DriverAvailabilityRuntime.binding != null || DriverAvailabilityRuntime.knownServerLease != null) {
        OutlinedButton({ DriverAvailabilityRuntime.stopLocal(context) }) { Text("Bereitschaft beenden") }
    }
}
