/*
 * Holds one parsed leave request and maps its state to a German label, failing on any other state.
 */
package de.velrarex.driver

import java.time.LocalDate

class DriverLeaveRecord(
    val id: String,
    val first: LocalDate,
    val last: LocalDate,
    val note: String,
    val state: String,
    val revision: Long,
    val created: Double,
    val updated: Double,
) {
    val label get() = when (state) {
        "pending" -> "Beantragt"; "approved" -> "Genehmigt"; "rejected" -> "Abgelehnt"
        "cancelled" -> "Zurückgenommen"; else -> error("Unbekannter Urlaubsstand")
    }
    /**
     * Keeps dates and notes out of logs and string output.
     */
    override fun toString() = "DriverLeaveRecord(<redacted>)"
}
