/*
 * Formats offer timestamps as German text in Berlin local time, and shows fixed fallback messages
 * when a value cannot be parsed or converted.
 */
package de.velrarex.driver

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

const val DRIVER_OFFER_NO_EXPIRY = 253_402_300_799.0

fun transportTime(value: String): String = try {
    OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.of("Europe/Berlin"))
        .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.GERMAN)) + " Uhr"
} catch (e: Exception) {
    "Zeitangabe nicht verfügbar"
}

/**
 * Only an exact match with the sentinel gets the open-ended text; other values are truncated to
 * whole epoch seconds, read as UTC, and formatted through transportTime.
 */
fun expiryTime(value: Double): String = when (value) {
    DRIVER_OFFER_NO_EXPIRY -> "Offen bis Entscheidung oder Rücknahme"
    else -> try {
        transportTime(Instant.ofEpochSecond(value.toLong()).atOffset(ZoneOffset.UTC).toString())
    } catch (e: Exception) {
        "Frist beim Server prüfen"
    }
}
