/*
 * Maps tour state strings to German display texts: one function for the current state's name, one
 * for the action that advances it.
 */
package de.velrarex.driver

fun tourStateLabel(state: String): String = when (state) {
    "approach" -> "Anfahrt"
    "loading" -> "Beladung"
    "transport" -> "Unterwegs"
    "completed" -> "Abgeschlossen"
    "driver_accepted" -> "Angenommen"
    "delivery" -> "Zustellung"
    "pod" -> "Zustellnachweis"
    else -> "Unbekannter Status"
}

/**
 * Completed, delivery, pod and unknown states all fall back to the generic confirmation label.
 */
fun tourStatusActionLabel(state: String): String = when (state) {
    "driver_accepted" -> "Anfahrt starten"
    "approach" -> "Angekommen · Beladung beginnen"
    "loading" -> "Beladen · Transport starten"
    "transport" -> "Am Ziel angekommen"
    else -> "Tourstatus bestätigen"
}
