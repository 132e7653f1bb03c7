/*
 * Renders a transport summary as a column of Compose Text elements. It shows the reference or a
 * generic title, the optional customer and the status, then route, freight, vehicle and warnings
 * when operations exist, and last the planned start. Each block that depends on presentation is
 * skipped when its value is null, so a null presentation shows only the title, status and start.
 */
package de.velrarex.driver

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

@Composable
fun DriverTransportSummary(
    presentation: DriverTransportPresentation?,
    status: String,
    start: String,
) {
    Text(
        presentation?.reference ?: "Transportauftrag",
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.Bold,
    )
    presentation?.customer?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
    Text(
        status,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary,
    )
    presentation?.operations?.let { operations ->
        operations.stops.firstOrNull { it.id == "pickup" }?.let { stop ->
            Text("Abholung", style = MaterialTheme.typography.labelLarge)
            Text(stop.address, style = MaterialTheme.typography.bodyLarge)
        }
        operations.stops.firstOrNull { it.id == "destination" }?.let { stop ->
            Text("Ziel", style = MaterialTheme.typography.labelLarge)
            Text(stop.address, style = MaterialTheme.typography.bodyLarge)
        }
        // Intermediate stops are only counted, recognised by the stop_ id prefix, and the full
        // list is left to the details view.
        operations.stops.count { it.id.startsWith("stop_") }.takeIf { it > 0 }?.let { count ->
            Text("$count Zwischenstopps · vollständige Route in den Details")
        }
        operations.freight?.let { freight ->
            Text("Fracht", style = MaterialTheme.typography.labelLarge)
            // At most three freight lines are listed. With five items, three are shown and the
            // overflow hint appears.
            freight.take(3).forEach { item -> Text("${item.quantity} × ${item.description}") }
            if (freight.size > 3) Text("Weitere Fracht in den Details")
            if (freight.isNotEmpty()) {
                // The total weight line is left out when the sum is NaN or infinite. For example,
                // 1200.0 and 350.5 kg sum to 1550.5, shown with German grouping as 1.550,5 kg.
                freight.sumOf(TourFreight::weight)
                    .takeIf { it.isFinite() }
                    ?.let {
                        Text(
                            String.format(Locale.GERMAN, "Gesamtgewicht: %,.1f kg", it),
                            fontWeight = FontWeight.Bold,
                        )
                    }
            }
        }
        operations.vehicle?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        operations.warnings.forEach { warning ->
            Text(warning, color = MaterialTheme.colorScheme.error)
        }
    }
    Spacer(Modifier.height(4.dp))
    Text("Geplant: ${transportTime(start)}", style = MaterialTheme.typography.bodySmall)
}
