/*
 * Shows a loading suggestion for one stop of a tour as a top-down drawing of the load bay plus a
 * numbered text list, or a single message when no suggestion can be shown. LoadPlacementView runs
 * three checks in order: the plan must match the current manifest and revisions, its status must
 * be GEOMETRY_FOUND, and exactly one phase must exist for the stop. The first check that fails
 * shows one text and returns. Otherwise the Canvas and the list below it go through the same
 * filtered placements in the same order, so the numbers on the drawing match the list. Sizes and
 * positions arrive in millimetres and are shown in centimetres.
 */
package de.velrarex.driver

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import java.util.Locale

@Composable
fun LoadPlacementView(
    manifest: LoadManifest,
    plan: LoadPlacementPlan,
    stop: Int,
    label: (String) -> String,
) {
    // The plan counts as current only if its input snapshot equals the manifest under == and both
    // the manifest and vehicle revisions match. Otherwise its rectangles could describe other
    // cargo or another vehicle.
    if (
        plan.inputSnapshot != manifest ||
            plan.manifestRevision != manifest.revision ||
            plan.vehicleRevision != manifest.bay.vehicleRevision
    ) {
        Text(
            "Beladeplan veraltet. Fahrzeug- oder Frachtdaten haben sich geändert.",
            modifier = Modifier.driverStatus(),
            color = MaterialTheme.colorScheme.error,
        )
        return
    }
    // The else branch covers every status not named here, including any added later.
    if (plan.status != LoadPlanStatus.GEOMETRY_FOUND) {
        val message = when (plan.status) {
            LoadPlanStatus.PAYLOAD_EXCEEDED ->
                "Die eingetragene Nutzlast wird auf mindestens einem Tourabschnitt überschritten. Disposition kontaktieren."
            LoadPlanStatus.MISSING_OR_UNAPPROVED_DATA ->
                "Für die Beladehilfe fehlen vollständige freigegebene Fahrzeug-, Fracht- oder Ladedaten."
            else ->
                "Für diese Tour wurde innerhalb der Berechnungsgrenzen kein Beladevorschlag gefunden. Die Disposition muss die Beladung prüfen."
        }
        Text(
            message,
            modifier = Modifier.driverStatus(),
            color = MaterialTheme.colorScheme.error,
        )
        return
    }
    // singleOrNull gives null both when no phase has this stop and when several do, so a
    // duplicated stop also shows the fallback text. The return inside run leaves the whole
    // composable.
    val phase = plan.phases.singleOrNull { it.stop == stop } ?: run {
        Text("Für diesen Halt liegt kein aktueller Beladevorschlag vor.")
        return
    }
    // Every placed unit id must exist in the manifest, because getValue below throws
    // NoSuchElementException for an unknown id.
    val units = manifest.units.associateBy { it.id }
    // This keeps only the units on board during this phase, in plan order. index + 1 later gives
    // each one its number in both the drawing and the list.
    val placements = plan.placements.filter { it.unitId in phase.onboardUnitIds }
    val measurer = rememberTextMeasurer()
    // The formatter turns integer millimetres into centimetres with one decimal and a German
    // comma, e.g. 1235 becomes "123,5". remember keeps the same lambda across recompositions.
    val formatter = remember { { value: Int -> "%.1f".format(Locale.GERMANY, value / 10.0) } }
    val labelStyle = MaterialTheme.typography.labelMedium.copy(color = Color.Black)
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Beladevorschlag",
            modifier = Modifier.driverHeading(),
            style = MaterialTheme.typography.titleLarge,
        )
        Text("Vorne: Fahrerkabine · hinten: Hecktür. Ware bleibt auf dem Boden; kein Stapeln.")
        Text(
            "Nutzlast auf diesem Abschnitt: ${"%.1f".format(Locale.GERMANY, phase.totalKg)} / ${"%.1f".format(Locale.GERMANY, manifest.bay.payloadKg)} kg",
        )
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(360.dp)
                .semantics {
                    contentDescription =
                        "Draufsicht der Ladefläche. Genaue Positionen und Ausrichtung stehen unter der Zeichnung."
                },
        ) {
            // Bay width maps to the horizontal axis, bay length runs downwards from the front wall.
            val pixelsPerMm = minOf(size.width / manifest.bay.widthMm, size.height / manifest.bay.lengthMm)
            // The scale is the smaller axis ratio, so the whole bay fits the canvas. Example: a
            // 1000×360 px canvas and a 2400×4800 mm bay give ratios 0.417 and 0.075, so the scale
            // is 0.075, the bay is 180 px wide and left is 410 px. Vertically the bay starts at
            // the top edge, which is the front wall.
            val left = (size.width - manifest.bay.widthMm * pixelsPerMm) / 2f
            drawRect(
                Color(0xFF202A35),
                topLeft = Offset(left, 0f),
                size = Size(manifest.bay.widthMm * pixelsPerMm, manifest.bay.lengthMm * pixelsPerMm),
            )
            // Blocked areas use the same mapping as placements: x and length run along the bay
            // (downwards), y and width run across it (rightwards from left).
            manifest.bay.blockedFloor.forEach { blocked ->
                drawRect(
                    Color(0xFF77818C),
                    topLeft = Offset(left + blocked.y * pixelsPerMm, blocked.x * pixelsPerMm),
                    size = Size(blocked.width * pixelsPerMm, blocked.length * pixelsPerMm),
                )
            }
            placements.forEachIndexed { index, placement ->
                val rectangle = placement.rectangle
                // Orange marks units picked up at this stop and blue marks units already on board,
                // matching the action text in the list.
                val color = if (units.getValue(placement.unitId).pickupStop == stop) {
                    Color(0xFFFF922E)
                } else {
                    Color(0xFF507F9F)
                }
                drawRect(
                    color,
                    topLeft = Offset(left + rectangle.y * pixelsPerMm, rectangle.x * pixelsPerMm),
                    size = Size(rectangle.width * pixelsPerMm, rectangle.length * pixelsPerMm),
                )
                // The white outline keeps adjacent rectangles of the same colour apart.
                drawRect(
                    Color.White,
                    topLeft = Offset(left + rectangle.y * pixelsPerMm, rectangle.x * pixelsPerMm),
                    size = Size(rectangle.width * pixelsPerMm, rectangle.length * pixelsPerMm),
                    style = Stroke(width = 1.5f),
                )
                val text = measurer.measure("${index + 1}", style = labelStyle)
                // The number is drawn, centred, only if it fits strictly inside the scaled
                // rectangle in both directions. Small rectangles stay unlabelled but still appear
                // numbered in the list.
                if (text.size.width < rectangle.width * pixelsPerMm && text.size.height < rectangle.length * pixelsPerMm) {
                    drawText(
                        text,
                        topLeft = Offset(
                            left + rectangle.y * pixelsPerMm + (rectangle.width * pixelsPerMm - text.size.width) / 2f,
                            rectangle.x * pixelsPerMm + (rectangle.length * pixelsPerMm - text.size.height) / 2f,
                        ),
                    )
                }
            }
        }
        placements.forEachIndexed { index, placement ->
            val rectangle = placement.rectangle
            val unit = units.getValue(placement.unitId)
            val action = if (unit.pickupStop == stop) "hier neu laden" else "bereits an Bord"
            Text("${index + 1}. ${label(placement.unitId)} · $action", style = MaterialTheme.typography.titleMedium)
            // x is the distance from the front wall and y the distance from the left side, both in
            // millimetres before formatting.
            val lengthPosition = formatter(rectangle.x)
            val widthPosition = formatter(rectangle.y)
            val length = formatter(rectangle.length)
            val width = formatter(rectangle.width)
            val turn = if (placement.rotated) " Auf der Bodenfläche um 90° gedreht." else ""
            Text("Abstand von der vorderen Stirnwand: $lengthPosition cm; von links: $widthPosition cm. Bodenfläche: $length × $width cm.$turn")
            // deliveryStop is shown plus one, so deliveryStop 2 reads as "Halt 3".
            Text("Entladen bei Halt ${unit.deliveryStop + 1}.")
        }
        // The centre is shown only when both coordinates are non-null; each goes through toInt
        // before the millimetre-to-centimetre formatter.
        val centreX = phase.estimatedCentreXmm
        val centreY = phase.estimatedCentreYmm
        if (centreX != null && centreY != null) {
            Text(
                "Geschätzter Schwerpunkt: ${formatter(centreX.toInt())} cm ab Stirnwand, ${formatter(centreY.toInt())} cm von links.",
            )
        }
        Text(
            "Gewichtsverteilung ist anhand gleichmäßig verteilter Packstückgewichte geschätzt. Achslasten, Hersteller-Lastverteilungsplan und Ladungssicherung sind damit nicht bestätigt.",
            modifier = Modifier.driverStatus(),
        )
        // The searchTruncated flag adds a note that the arrangement came from a limited search.
        if (plan.searchTruncated) {
            Text(
                "Die begrenzte Suche liefert einen Vorschlag; eine optimale Anordnung ist nicht nachgewiesen.",
            )
        }
    }
}
