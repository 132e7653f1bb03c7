/*
 * Renders the driver start screen as one scrolling column: a header with sign-out, a greeting
 * card, optional loading and error lines, metric rows, a call-to-action card and an optional retry
 * button. All content comes from parameters. StartDaten supplies the confirmation flag, the first
 * name and the partial-data flag. The callbacks hand navigation, retry and sign-out back to the
 * caller, which must call the function again with new laedt or fehler values to change what is
 * shown.
 */
package de.velrarex.driver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExitToApp
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Startansicht für Fahrer; der Vorname wird nur bei bestätigter Sitzung angezeigt.
@Composable
fun FahrerStartuebersicht(
    daten: StartDaten,
    weiter: () -> Unit,
    laedt: Boolean = false,
    fehler: String? = null,
    erneut: () -> Unit = {},
    abmelden: () -> Unit = {},
) {
    val name = if (daten.serverBestaetigt) daten.vorname?.trim().orEmpty() else ""
    // imePadding comes before verticalScroll so content stays above the on-screen keyboard and
    // remains scrollable; the padding after it applies inside the scrolled content.
    Column(
    modifier = Modifier.fillMaxSize().driverBackdrop().imePadding().verticalScroll(rememberScrollState()).padding(20.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
        Text("C-TRANS24", color = DriverDesign.orange, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        // The icon button carries only the content description "Abmelden", which is what
        // accessibility services announce.
        TextButton(onClick = abmelden) { Icon(Icons.Outlined.ExitToApp, "Abmelden") }
    }
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(30.dp), color = DriverDesign.surface) {
        Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(if (name.isNotEmpty()) "Willkommen zurück, $name!" else "Willkommen zurück!", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.driverHeading())
            Text("Deine persönliche Übersicht", color = DriverDesign.muted)
            // This status depends only on serverBestaetigt and not on laedt, so it can read
            // "Sitzung wird geprüft" while nothing is loading.
            Text(if (daten.serverBestaetigt) "Sicher angemeldet" else "Sitzung wird geprüft", color = DriverDesign.orange)
        }
    }
    // laedt and fehler are independent, so the progress bar and the error text can appear
    // together.
    if (laedt) { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()); Text("Übersicht wird geladen …", modifier = Modifier.driverStatus()) }
    if (fehler != null) Text(fehler, modifier = Modifier.driverStatus(), color = MaterialTheme.colorScheme.error)
    DriverMetricRows(daten)
    Card(colors = CardDefaults.cardColors(containerColor = DriverDesign.surface), shape = RoundedCornerShape(30.dp)) {
        Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Bereit für deine nächste Tour?", style = MaterialTheme.typography.titleLarge, modifier = Modifier.driverHeading())
            Text("Touren, Angebote und Nachrichten findest du an deinem Fahrerarbeitsplatz.", color = DriverDesign.muted)
            Button(onClick = weiter, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)) { Text("Zur Übersicht") }
        }
    }
    // The partial-data note is hidden for unconfirmed sessions even when teilweise is true.
    if (daten.serverBestaetigt && daten.teilweise) Text("Einzelne Datenquellen sind noch nicht verfügbar.", color = DriverDesign.muted)
    // Retry appears only while an error is set and is disabled during loading, so it cannot be
    // tapped again until laedt returns to false.
    if (fehler != null) TextButton(onClick = erneut, enabled = !laedt) { Icon(Icons.Outlined.Refresh, null); Text("Daten aktualisieren") }
}
}
