/*
 * Maps freight codes for carrier, stacking and loading method to German display labels. Any
 * unrecognised code, including an empty one, falls to a label saying the value is unset or
 * unclear.
 */
package de.velrarex.driver

fun carrierLabel(value: String): String = when (value) { "pallet" -> "Palette"; "carton" -> "Karton"; "crate" -> "Kiste"; "loose" -> "Lose Ware"; "other" -> "Andere Verpackung"; else -> "Ladungsträger nicht angegeben" }
fun stackingLabel(value: String): String = when (value) { "yes" -> "stapelbar"; "no" -> "nicht stapelbar"; else -> "Stapelbarkeit ungeklärt" }
fun loadingLabel(value: String): String = when (value) { "ramp" -> "Rampe"; "forklift" -> "Stapler"; "manual" -> "Manuelle Verladung"; "assistance_required" -> "Ladehilfe erforderlich"; "other" -> "Weitere Ladeanforderungen"; else -> "Verladeart ungeklärt" }
