/*
 * Shows an order title cut to three lines, with a button that toggles a selectable view of the raw
 * order id below it.
 */
package de.velrarex.driver

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.TextOverflow

@Composable
fun DriverOrderIdentity(orderId: String, title: String) {
    // Keyed on orderId, so the id is hidden again whenever a different order is shown.
    var showId by remember(orderId) { mutableStateOf(false) }
    Text(
        title,
        style = MaterialTheme.typography.titleMedium,
        maxLines = 3,
        overflow = TextOverflow.Ellipsis,
    )
    TextButton(onClick = { showId = !showId }) {
        Text(
            if (showId) "Technische Auftragskennung ausblenden"
            else "Technische Auftragskennung anzeigen",
        )
    }
    if (showId) {
        // Lets the driver select and copy the id.
        SelectionContainer {
            Text(orderId, style = MaterialTheme.typography.bodySmall)
        }
    }
}
