/*
 * Renders an editable vehicle specification form in Compose that never changes its input: each
 * edit builds a modified copy of the draft and passes it to onChange, so the caller owns the state
 * and must feed the new draft back before a field shows the edit. Validation messages come from a
 * map keyed by field name, chosen from the draft on every recomposition, and appear under the
 * matching field or as a standalone line. The collectDimensions flag switches between a short form
 * and one that also asks for interior and opening measurements, weights and lift capacity. The
 * class dropdown's open flag is the only state held locally.
 */
package de.velrarex.driver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun VehicleSpecificationFields(
    draft: VehicleSpecificationDraft,
    onChange: (VehicleSpecificationDraft) -> Unit,
    enabled: Boolean,
    collectDimensions: Boolean,
) {
    val classMenuOpen = remember { mutableStateOf(false) }
    // The error set follows the visible fields: without collectDimensions the measurement inputs
    // are not rendered, so only coreErrors are used. Lookups below use string keys such as "plate"
    // or "length_cm"; a key absent from the map simply shows no error.
    val classDependentErrors = if (collectDimensions) draft.specificationErrors() else draft.coreErrors()
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        OutlinedTextField(
            value = draft.plate,
            onValueChange = { onChange(draft.copy(plate = it.take(32))) },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            label = { Text("Kennzeichen") },
            supportingText = { classDependentErrors["plate"]?.let { Text(it) } },
            isError = classDependentErrors.containsKey("plate"),
            singleLine = true,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
        )
        Box(contentAlignment = Alignment.TopStart) {
            TextButton(onClick = { classMenuOpen.value = true }, enabled = enabled) {
                // If the draft's class key has no entry in DriverVehicleParser.classes, for
                // example before any class is chosen, the button shows the selection prompt
                // instead.
                Text(DriverVehicleParser.classes[draft.vehicleClass] ?: "Fahrzeugklasse auswählen")
            }
            DropdownMenu(
                expanded = classMenuOpen.value && enabled,
                onDismissRequest = { classMenuOpen.value = false },
            ) {
                DriverVehicleParser.classes.forEach { (key, label) ->
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = {
                            onChange(draft.selectClass(key))
                            classMenuOpen.value = false
                        },
                    )
                }
            }
        }
        DriverCheckbox(
            label = "Anhängerkupplung vorhanden",
            checked = draft.trailerHitch,
            enabled = enabled,
            onCheckedChange = { onChange(draft.copy(trailerHitch = it)) },
        )
        // The lift checkbox exists only for box bodies; when requiresLift is true it is locked in
        // its current state.
        if (draft.isBox) {
            DriverCheckbox(
                label = "Hebebühne vorhanden",
                checked = draft.tailLift,
                enabled = enabled && !draft.requiresLift,
                onCheckedChange = {
                    onChange(draft.copy(tailLift = it, liftCapacityKg = if (it) draft.liftCapacityKg else ""))
                },
            )
        }
        // The checkbox call takes no error text, so the tail_lift message is shown as its own
        // line; it can appear even when the checkbox is hidden.
        classDependentErrors["tail_lift"]?.let {
            Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.driverStatus())
        }
        if (collectDimensions) {
            Text("Nutzbarer Innenraum", style = MaterialTheme.typography.titleLarge, modifier = Modifier.driverHeading())
            Text(
                "Bitte die tatsächlichen Lademaße messen und in ganzen Zentimetern eintragen. " +
                    "Fahrzeugklasse und Außenmaße ersetzen diese Angaben nicht.",
            )
            // Each measurement is stored as the raw typed string; converting and checking it is
            // left to the draft's validation.
            VehicleNumberField("Ladelänge innen (cm)", draft.lengthCm, classDependentErrors["length_cm"], enabled) {
                onChange(draft.copy(lengthCm = it))
            }
            VehicleNumberField("Ladebreite innen (cm)", draft.widthCm, classDependentErrors["width_cm"], enabled) {
                onChange(draft.copy(widthCm = it))
            }
            VehicleNumberField("Ladehöhe innen (cm)", draft.heightCm, classDependentErrors["height_cm"], enabled) {
                onChange(draft.copy(heightCm = it))
            }
            Text("Zusatzangaben für die Beladeplanung", style = MaterialTheme.typography.titleMedium)
            Text(
                "Nur bekannte Werte eintragen. Fehlende Angaben bleiben offen und werden durch die Disposition " +
                    "ergänzt; eine sichere Beladefreigabe entsteht dadurch nicht.",
            )
            VehicleNumberField(
                "Zulässiges Gesamtgewicht (kg), falls bekannt",
                draft.grossWeightKg,
                classDependentErrors["gross_weight_kg"],
                enabled,
            ) {
                onChange(draft.copy(grossWeightKg = it))
            }
            VehicleNumberField(
                "Zulässige Nutzlast (kg), falls bekannt",
                draft.payloadKg,
                classDependentErrors["payload_kg"],
                enabled,
            ) {
                onChange(draft.copy(payloadKg = it))
            }
            VehicleNumberField(
                "Hecköffnung: nutzbare Breite (cm)",
                draft.rearOpeningWidthCm,
                classDependentErrors["opening_width_cm"],
                enabled,
            ) {
                onChange(draft.copy(rearOpeningWidthCm = it))
            }
            VehicleNumberField(
                "Hecköffnung: nutzbare Höhe (cm)",
                draft.rearOpeningHeightCm,
                classDependentErrors["opening_height_cm"],
                enabled,
            ) {
                onChange(draft.copy(rearOpeningHeightCm = it))
            }
            // The capacity field is shown only while tailLift is true, matching the reset done
            // when the checkbox is cleared.
            if (draft.tailLift) {
                VehicleNumberField(
                    "Hebebühnen-Tragfähigkeit (kg), falls bekannt",
                    draft.liftCapacityKg,
                    classDependentErrors["lift_capacity_kg"],
                    enabled,
                ) {
                    onChange(draft.copy(liftCapacityKg = it))
                }
            }
        }
    }
}

/**
 * Shared numeric input that caps text at 8 characters. The number keyboard only picks the
 * on-screen layout and does not filter characters, so non-digit text can still arrive and must be
 * caught by validation.
 */
@Composable
private fun VehicleNumberField(
    label: String,
    value: String,
    error: String?,
    enabled: Boolean,
    onChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.take(8)) },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        supportingText = { error?.let { Text(it) } },
        isError = error != null,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}
