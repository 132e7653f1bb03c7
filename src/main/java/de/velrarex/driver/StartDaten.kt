/*
 * Immutable value with a nullable name and counts, plus two flags; teilweise defaults to true.
 */
package de.velrarex.driver

data class StartDaten(
    val vorname: String?,
    val nachrichten: Int?,
    val emails: Int?,
    val auftraege: Int?,
    val serverBestaetigt: Boolean,
    val touren: Int? = null,
    val teilweise: Boolean = true
)
